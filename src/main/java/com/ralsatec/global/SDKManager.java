/*
 * Builds one login dialog in code and reuses it for two flows: account login with the saved
 * account pre-filled, and SUID login with a numeric field and optionally the saved SUID. Both pass
 * a LoginManager method as the LoginAction, so the flows differ only in texts, input type, prefill
 * and which server call runs. The login button checks both fields and disables itself while the
 * call runs. It closes the dialog only for result states 0 and 3; any other state leaves it open
 * and shows the message.
 */
package com.ralsatec.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralsatec.global.constants.ConfigKeys;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.StringResUtils;

/**
 * Account / SUID login: a small input dialog (name and password) that logs in through
 * LoginManager. A failed login keeps the dialog open and shows the message; a successful one
 * closes it and hands the result on.
 */
public class SDKManager {

    /**
     * Shape shared by LoginManager.loginWithAccount and loginWithUsername, letting both flows pass
     * a method reference into one dialog builder.
     */
    private interface LoginAction {
        void login(Activity activity, String name, String password, OnResultListener listener);
    }

    public static void accountPasswordLogin(Activity activity, OnResultListener listener) {
        showLoginDialog(activity,
                activity.getString(ResUtils.id(activity, R.string.hg_str_account)),
                StringResUtils.getString(activity, "hg_sdk_account_hint"),
                InputType.TYPE_CLASS_TEXT,
                ConfigUtil.readConfigFromSharedPreferences(activity, ConfigKeys.ACCOUNT),
                LoginManager::loginWithAccount,
                listener);
    }

    /**
     * @param fillLastSuid put the last SUID that logged in into the SUID field
     */
    public static void suidLogin(Activity activity, boolean fillLastSuid, OnResultListener listener) {
        // When fillLastSuid is false the field starts empty, because an empty prefill is skipped
        // in showLoginDialog.
        showLoginDialog(activity,
                activity.getString(ResUtils.id(activity, R.string.hg_str_relation_suid_login)),
                StringResUtils.getString(activity, "hg_sdk_suid_hint"),
                InputType.TYPE_CLASS_NUMBER,
                fillLastSuid ? ConfigUtil.readConfigFromSharedPreferences(activity, ConfigKeys.SUID) : "",
                LoginManager::loginWithUsername,
                listener);
    }

    private static void showLoginDialog(final Activity activity, String title, String hint, int nameInputType,
                                        String lastName, final LoginAction action, final OnResultListener listener) {
        // A missing hint resource falls back to the title, and this same text is the toast shown
        // when the name is left empty.
        final String nameHint = TextUtils.isEmpty(hint) ? title : hint;
        // Converts 20 dp to pixels for the current density; the top padding is half of it and the
        // bottom none.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        final EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setInputType(nameInputType);
        nameInput.setHint(nameHint);
        if (!TextUtils.isEmpty(lastName)) {
            nameInput.setText(lastName);
        }
        content.addView(nameInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final String passwordHint = StringResUtils.getString(activity, "hg_sdk_password_hint");
        final EditText passwordInput = new EditText(activity);
        passwordInput.setSingleLine(true);
        // Text class with the password variation hides the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(passwordHint);
        content.addView(passwordInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        String loginText = StringResUtils.getString(activity, "hg_sdk_email_login_button");
        String cancelText = StringResUtils.getString(activity, "hg_sdk_close");
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                // The click listener is set after show, so a failed login does not close the dialog.
                .setPositiveButton(TextUtils.isEmpty(loginText) ? activity.getString(android.R.string.ok) : loginText, null)
                .setNegativeButton(TextUtils.isEmpty(cancelText) ? activity.getString(android.R.string.cancel) : cancelText, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the button only once the dialog is shown, which is why the
                // listener is attached inside onShow.
                final Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                loginButton.setOnClickListener(v -> {
                    // Both fields are trimmed, so input made only of spaces counts as empty and
                    // leading or trailing spaces never reach the login call.
                    String name = nameInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        CommonUtils.showToast(activity, nameHint, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        CommonUtils.showToast(activity, passwordHint, Toast.LENGTH_SHORT);
                        return;
                    }
                    // Disabled to stop repeated taps from starting a second login while the first
                    // runs; the result callback enables it again.
                    loginButton.setEnabled(false);
                    action.login(activity, name, password, new OnResultListener() {
                        @Override
                        public void onResult(Intent intent) {
                            loginButton.setEnabled(true);
                            // Falls back to -2 when the result carries no state; like every state
                            // other than 0 and 3, that keeps the dialog open.
                            int state = intent.getIntExtra("state", -2);
                            if (state == 0 || state == 3) {
                                // Only here does the caller's listener hear about the result.
                                // Failed attempts are shown as toasts and never forwarded, and
                                // closing with the cancel button leaves the listener uncalled.
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onResult(intent);
                                }
                            } else {
                                CommonUtils.showToast(activity, intent.getStringExtra("msg"), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                });
            }
        });
        dialog.show();
    }
}
