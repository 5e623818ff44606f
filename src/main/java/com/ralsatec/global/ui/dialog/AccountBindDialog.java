/*
 * Collects a new password twice, checks it live as either field changes, and sends it through
 * LoginManager.setPassword. The title and UID line come from Global's current login result when
 * the views are built. With no login result, the dialog shows the set-password title and hides the
 * UID line. The confirm button is enabled only while the first password passes InputValidator and
 * both trimmed fields match; submitPassword repeats both checks before sending. On success it
 * shows a toast and closes. On failure it shows the server message as a toast and stays open for
 * another try.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

/**
 * The account centre's UID row: sets a password on the account (or changes it once one is set),
 * so the UID can log in with it. The password is typed twice.
 */
public class AccountBindDialog extends BaseDialog {

    public FrameLayout closeLayout;
    public EditText firstPwdInput;
    public EditText secondPwdInput;
    public TextView firstPwdTip;
    public TextView secondPwdTip;
    public FancyButton confirmButton;

    /**
     * Shared by both fields, so an edit in either one re-runs every check against both values.
     */
    public final TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String pwdOne = firstPwdInput.getText().toString().trim();
            String pwdTwo = secondPwdInput.getText().toString().trim();

            // The first tip takes the failure colour whenever the trimmed first password fails
            // InputValidator.
            firstPwdTip.setTextColor(activity.getResources().getColor(ResUtils.id(activity,
                    InputValidator.isValidPassword(pwdOne) ? R.color.hg_sdk_text_primary : R.color.hg_sdk_bind_failed_text_color)));
            // The mismatch tip waits until the second field has text.
            secondPwdTip.setVisibility(TextUtils.isEmpty(pwdTwo) || pwdTwo.equals(pwdOne) ? View.GONE : View.VISIBLE);

            // Example: "abcd1234" in both fields enables the button if that value passes
            // InputValidator; "abcd1234" and "abcd123" show the mismatch tip and disable the
            // button.
            setButtonEnabled(confirmButton, InputValidator.isValidPassword(pwdOne) && pwdOne.equals(pwdTwo));
        }
    };

    public AccountBindDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_account_bind;
    }

    @Override
    public void initViews() {
        LoginResult2 loginResult = Global.getInstance().getLoginResult();

        TextView title = (TextView) findViewById(R.id.tv_title);
        // accountBindStatus 1: the UID already has a password, so this changes it.
        boolean hasPassword = loginResult != null && loginResult.getPwdStatus() == 1;
        title.setText(getResString(hasPassword ? R.string.hg_str_suid_modify_psd : R.string.hg_sdk_account_center_set_pwd));

        TextView uidText = (TextView) findViewById(R.id.txt_account_uid);
        if (loginResult != null && !TextUtils.isEmpty(loginResult.getSuid())) {
            uidText.setText(activity.getString(ResUtils.id(activity, R.string.hg_sdk_history_uid), loginResult.getSuid()));
        } else {
            uidText.setVisibility(View.GONE);
        }

        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);

        confirmButton = (FancyButton) findViewById(R.id.btn_next);
        confirmButton.setOnClickListener(this);
        // Disabled at start because the watcher runs only on edits.
        setButtonEnabled(confirmButton, false);

        firstPwdTip = (TextView) findViewById(R.id.pwd_tip1);
        secondPwdTip = (TextView) findViewById(R.id.pwd_tip2);
        // Hidden until the watcher finds a non-empty second value that differs from the first.
        secondPwdTip.setVisibility(View.GONE);

        // Watchers are added only after the tips and button are assigned, because the watcher
        // reads them.
        firstPwdInput = (EditText) findViewById(R.id.et_pwd1);
        firstPwdInput.addTextChangedListener(pwdWatcher);
        secondPwdInput = (EditText) findViewById(R.id.et_pwd2);
        secondPwdInput.addTextChangedListener(pwdWatcher);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            dismiss();
        } else if (v == confirmButton) {
            submitPassword();
        }
    }

    public final void submitPassword() {
        String pwd = firstPwdInput.getText().toString().trim();
        // Rechecked here because submitPassword is public and can be called regardless of the
        // button's state.
        if (!InputValidator.isValidPassword(pwd)) {
            showToast(getResString(R.string.hg_sdk_password_invalid));
            return;
        }
        if (!pwd.equals(secondPwdInput.getText().toString().trim())) {
            showToast(getResString(R.string.hg_sdk_password_mismatch_tip));
            return;
        }

        // Loading stays on until the listener runs; hideLoading comes first on both outcomes.
        showLoading();
        LoginManager.setPassword(activity, pwd, new OnResultListener() {
            @Override
            public void onResult(Intent data) {
                hideLoading();
                // A missing state extra reads as -2 and is handled as a failure.
                if (data.getIntExtra("state", -2) == 0) {
                    showToast(getResString(R.string.hg_sdk_password_set_success));
                    dismiss();
                } else {
                    showToast(data.getStringExtra("msg"));
                }
            }
        });
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // The width comes from getDialogWidth, the height wraps the content, and the root is
        // centred within its parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
