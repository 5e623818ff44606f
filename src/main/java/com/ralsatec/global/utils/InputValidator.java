/*
 * Checks login form input and builds the agreement line for a TextView. The checks are: not blank,
 * a whole-string email match, and a password of 6 to 20 ASCII letters or digits.
 * buildAgreementText reads the two page addresses stored in the "ralsatec_agreements" preferences
 * and joins four string resources into one text. appendLink makes a label tappable only when it
 * has an address. A tap opens the address in whatever app handles it, or shows the address in a
 * toast when none does.
 */
package com.ralsatec.global.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * 输入校验, and the agreement text shown under the login and register forms.
 */
public class InputValidator {

    /** 6 to 20 letters or digits. */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");

    public static boolean isEmpty(String text) {
        // trim() makes whitespace-only input count as empty, so isEmpty("   ") is true.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // The isEmpty check runs first, so null never reaches the matcher; matches() needs the
        // whole string to be an address, not just a part of it.
        return !isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // Nothing is trimmed: " abc123" fails on the space, "abc12" fails at five characters, and
        // "abc123" passes.
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * "By logging in you agree to the User Agreement and the Privacy Policy", with the two names
     * linked to their pages. Hidden when the strings are missing.
     */
    public static void setAgreementText(Activity activity, TextView textView) {
        if (textView == null) {
            return;
        }
        CharSequence text = buildAgreementText(activity);
        // Length 0 only when the prefix, both labels and the "and" text all come back "" from
        // StringResUtils, because appendLink adds nothing for an empty label.
        if (text.length() == 0) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setText(text);
        // Without LinkMovementMethod the TextView never passes taps to the ClickableSpans, so the
        // labels would show but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checked by default, with the agreement text.
     */
    public static void initProtocolCheckBox(Activity activity, CheckBox checkBox) {
        if (checkBox == null) {
            return;
        }
        String text = StringResUtils.getString(activity, "hg_sdk_agree_protocol");
        if (!TextUtils.isEmpty(text)) {
            checkBox.setText(text);
        }
        // Checked whether or not the text resource was found.
        checkBox.setChecked(true);
    }

    private static CharSequence buildAgreementText(final Activity activity) {
        // The pages the server gave at init (UiDispatcher.saveAgreements)
        SharedPreferences agreements = activity.getSharedPreferences("ralsatec_agreements", Context.MODE_PRIVATE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(StringResUtils.getString(activity, "hg_sdk_agreement_prefix"));
        appendLink(activity, builder, StringResUtils.getString(activity, "hg_sdk_user_agreement"),
                agreements.getString("userAgrUrl", ""));
        builder.append(StringResUtils.getString(activity, "hg_sdk_agreement_and"));
        appendLink(activity, builder, StringResUtils.getString(activity, "hg_sdk_privacy_policy"),
                agreements.getString("priAgrUrl", ""));
        return builder;
    }

    private static void appendLink(final Activity activity, SpannableStringBuilder builder, String label, final String url) {
        if (TextUtils.isEmpty(label)) {
            return;
        }
        // start is taken before the append so the span covers exactly the label; a 10-character
        // builder plus a 14-character label gives a span from 10 to 24.
        int start = builder.length();
        builder.append(label);
        // A label without an address stays in the text, unlinked.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(activity, url);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught; the toast shows the address so the user can still
            // read it.
            CommonUtils.showToast(activity, url, Toast.LENGTH_SHORT);
        }
    }
}
