/*
 * Shows the email sign-in form and turns a successful server login into a login callback. A shared
 * text watcher re-checks both fields on every edit and enables the confirm button only when both
 * are valid. The confirm button runs doLogin, which calls LoginManager and, on success, wraps the
 * global login result for loginListener. The register and forgot-password links open
 * EmailSendVerifyCodeDialog with different func_type values. Only the register route passes this
 * dialog as the result listener, so a finished registration can come back through onRet and fill
 * the form.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class EmailLoginDialog extends BaseDialog implements IResultListener {

    /**
     * Header views: a click on either one closes the dialog.
     */
    public LinearLayout backLayout;
    public LinearLayout closeLayout;

    public FancyButton confirmButton;

    public EditText emailInput;
    public EditText passwordInput;

    public TextView forgetPwdText;
    public TextView registerText;

    /**
     * Read from the "login_listener" argument. If it is null, doLogin does nothing at all, so
     * pressing confirm has no visible effect.
     */
    public OnLoginListener loginListener;

    /**
     * Registered on both input fields, so an edit to either one re-validates the pair.
     */
    public final TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both values are trimmed before validation, which matches the trimming that doLogin
            // applies before sending them.
            final String email = emailInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();

            updateConfirmButton(InputValidator.isValidEmail(email)
                    && InputValidator.isValidPassword(password));
        }
    };

    public EmailLoginDialog(Activity activity) {
        super(activity);
    }

    /**
     * Enables or disables the confirm button and sets the matching colours. The colours are set
     * again on every call because each state uses different colour properties.
     */
    public final void updateConfirmButton(final boolean ok) {
        if (ok) {
            confirmButton.setEnabled(true);
            //重置FocusBackgroundColor属性
            confirmButton.setBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            confirmButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            confirmButton.setFocusBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_pressed)));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setDisableBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
            confirmButton.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        }
    }

    /**
     * Sends the trimmed email and password to LoginManager and shows a loading indicator until the
     * callback arrives. The loading indicator is hidden first in the callback, before any branch
     * runs, so it never stays visible.
     */
    public final void doLogin() {
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        if (loginListener != null) {
            showLoading();
            LoginManager.loginWithEmail(activity, email, password, new OnResultListener() {

                @Override
                public void onResult(Intent data) {
                    EmailLoginDialog.this.hideLoading();

                    // A missing "state" extra defaults to -1, which falls into the failure branch.
                    // Both 3 and 0 count as success.
                    int responseState = data.getIntExtra("state", -1);
                    if (responseState == 3 || responseState == 0) {
                        Logger.d("EmailLoginDialog", "email...login...onSuccess...");
                        final ThirdChannel thirdChannel = ThirdChannel.EMAIL_LOGIN;
                        final LoginResult ret = new LoginResult(thirdChannel);
                        // The login result is read from the Global singleton, not from the
                        // callback Intent. If it is null, the dialog stays open and the listener
                        // is not called.
                        final LoginResult2 loginResult = Global.getInstance().getOurLoginResult();
                        if (loginResult != null) {
                            ret.putExtra("login_result", loginResult);

                            // The dialog is dismissed before the listener is notified, so the
                            // listener can open other UI without this dialog on top.
                            dismiss();
                            loginListener.onLoginSucceed(thirdChannel, ret);
                        } else {
                            Logger.d("EmailLoginDialog", "email...login...onSuccess...loginResult...is...null");
                        }
                    } else {
                        // On failure the server "msg" extra is logged and shown as a toast, and
                        // the form stays open for another try.
                        final String message = data.getStringExtra("msg");
                        Logger.d("EmailLoginDialog", "email...login..." + message);
                        CommonUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_email_login;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == closeLayout || view == backLayout) {
            dismiss();
        } else if (view == registerText) {
            // Passes this dialog as "register_listener" so that a finished registration can call
            // onRet. This link uses func_type 0.
            DialogNavigator.ParamsBuilder<String, Object> paramsBuilder = DialogNavigator.newParams();
            paramsBuilder.put("register_listener", this);
            paramsBuilder.put("key_overlay", true);
            paramsBuilder.put("func_type", 0);
            DialogNavigator.showDialog(activity, EmailSendVerifyCodeDialog.class, paramsBuilder, false);
        } else if (view == forgetPwdText) {
            // Same target dialog as the register link, but with func_type 1 and no result
            // listener.
            DialogNavigator.ParamsBuilder<String, Object> paramsBuilder = DialogNavigator.newParams();
            paramsBuilder.put("key_overlay", true);
            paramsBuilder.put("func_type", 1);
            DialogNavigator.showDialog(activity, EmailSendVerifyCodeDialog.class, paramsBuilder, false);
        } else if (view == confirmButton) {
            //邮箱登陆
            doLogin();
        }
    }

    @Override
    public void onRet(String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                final String[] accounts = data.split("split_string");
                if (accounts.length == 2) {
                    emailInput.setText(accounts[0]);
                    passwordInput.setText(accounts[1]);
                }
                doLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContentView(View view) {
        // 设置全屏
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.gravity = Gravity.CENTER;
        getWindow().setAttributes(attr);
    }

    @Override
    public void parseArguments(Map<String, Object> arguments) {
        super.parseArguments(arguments);
        // Called with the dialog's arguments. Only the login listener is taken from them.
        loginListener = (OnLoginListener) getArgument("login_listener");
    }

    @Override
    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.img_email_login_back);
        backLayout.setOnClickListener(this);

        closeLayout = (LinearLayout) findViewById(R.id.img_email_login_close);
        closeLayout.setOnClickListener(this);

        confirmButton = (FancyButton) findViewById(R.id.btn_account_confirm);
        confirmButton.setOnClickListener(this);
        // The button starts disabled because both fields are empty until the user types.
        updateConfirmButton(false);

        passwordInput = (EditText) findViewById(R.id.et_email_login_psd);
        passwordInput.addTextChangedListener(inputWatcher);

        emailInput = (EditText) findViewById(R.id.et_email_login_address);
        emailInput.addTextChangedListener(inputWatcher);

        forgetPwdText = (TextView) findViewById(R.id.t_email_login_forget_psd);
        forgetPwdText.setOnClickListener(this);

        registerText = (TextView) findViewById(R.id.t_email_login_register);
        registerText.setOnClickListener(this);
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Inside the full-width window, the root view is sized to the dialog dimensions and
        // centred.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
