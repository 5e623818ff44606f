/*
 * Lets a logged-in user attach a mail address to the account. A text watcher keeps the bind button
 * enabled only while the trimmed input passes InputValidator.isValidEmail. bindMail checks the
 * same trimmed text again, takes the access token from Global's login result and posts accessToken
 * and mail to the MAIL_BIND path through HttpUtils. The loading overlay covers the dialog from the
 * request until either callback, and only a response code of 0 closes it.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.ApiResponse;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;

/**
 * Binds a contact mail address to the logged-in account (the account centre's mail row). On
 * success it shows a toast and closes, back to the account centre.
 */
public class EmailBindDialog extends BaseDialog {

    public FrameLayout closeLayout;
    public EditText mailInput;
    public FancyButton bindButton;

    public EmailBindDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_email_bind;
    }

    @Override
    public void initViews() {
        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);

        bindButton = (FancyButton) findViewById(R.id.btn_mail_bind);
        bindButton.setOnClickListener(this);
        // Disabled until the input is a valid address.
        setButtonEnabled(bindButton, false);

        mailInput = (EditText) findViewById(R.id.et_mail);
        mailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so pasted or deleted text updates the button too.
                // Trimming here matches bindMail, so input with surrounding spaces is judged, and
                // later sent, without them.
                setButtonEnabled(bindButton, InputValidator.isValidEmail(s.toString().trim()));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            dismiss();
        } else if (v == bindButton) {
            bindMail();
        }
    }

    public final void bindMail() {
        final String mail = mailInput.getText().toString().trim();
        // Repeats the watcher's check, so a call made while the text is invalid still sends
        // nothing; the loading view is not shown on this path.
        if (!InputValidator.isValidEmail(mail)) {
            showToast(getResString(R.string.hg_sdk_mail_invalid));
            return;
        }
        LoginResult2 loginResult = Global.getInstance().getLoginResult();
        // Without a login result there is no token to send, so the user is told to log in and the
        // dialog stays open.
        if (loginResult == null) {
            showToast(getResString(R.string.hg_str_please_login_first));
            return;
        }

        // The overlay is clickable and sits over the bind button, so a second tap cannot start
        // another request while this one is pending.
        showLoading();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", loginResult.getAccessToken());
        params.put("mail", mail);

        HttpUtils.request(activity, ApiConstants.ApiPath.MAIL_BIND.getPath(), params, new HttpCallback<ApiResponse>(ApiResponse.class) {
            @Override
            public void onSuccess(ApiResponse result, boolean isCache) {
                EmailBindDialog.this.hideLoading();
                Logger.d("hgsdk.email.bind", "mailBind...onSuccess...code:" + result.getCode() + "..msg:" + result.getMsg());
                // Only code 0 counts as bound. Any other code shows the server's msg and leaves
                // the dialog and its input in place for another try.
                if (result.getCode() == 0) {
                    EmailBindDialog.this.showToast(EmailBindDialog.this.getResString(R.string.hg_sdk_mail_bind_success));
                    EmailBindDialog.this.dismiss();
                } else {
                    EmailBindDialog.this.showToast(result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                EmailBindDialog.this.hideLoading();
                Logger.d("hgsdk.email.bind", "mailBind...onFailure...code:" + code + "..msg:" + msg);
                // Failures show msg as the callback gives it, and the dialog stays open.
                EmailBindDialog.this.showToast(msg);
            }
        });
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Width follows getDialogWidth while height wraps the content, so the card is only as tall
        // as its input and button.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
