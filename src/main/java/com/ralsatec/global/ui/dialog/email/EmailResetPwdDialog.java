/*
 * Lets the user enter a new password twice and then applies it in one of three ways chosen by
 * func_type. In bind mode, no request is made: the email, verify token and password go straight to
 * bindListener. In the other modes, the dialog posts to either the email-register path or the
 * reset-password path. The email and token arrive as dialog arguments. A shared watcher on both
 * password fields colours the first tip, shows the mismatch tip, and enables the next button.
 * After a successful request, the dialog hands the credentials to registerListener or updates the
 * stored password, then switches to EmailLoginDialog.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.Analytics;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.ApiResponse;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.impl.dialog.functype.FuncTypeUtils;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.HashMap;
import java.util.Map;

public class EmailResetPwdDialog extends BaseDialog {

    public FrameLayout closeLayout;
    public FrameLayout backLayout;

    public FancyButton nextButton;

    public EditText firstPwdInput;
    public EditText secondPwdInput;

    public TextView firstPwdTip;
    public TextView secondPwdTip;

    /**
     * Replaced in parseArguments by the "func_type" argument. It decides which listener is read,
     * where close leads, and what submitPassword does.
     */
    public int funcType = 1;
    /**
     * Sent as the access token in bind mode, or as the "verifyToken" request parameter otherwise.
     */
    public String verifyToken;
    public String email;

    /**
     * Only one of these two is assigned in parseArguments, depending on funcType.
     */
    public OnLoginListener bindListener = null;
    public IResultListener registerListener = null;

    public TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String pwdOne = firstPwdInput.getText().toString().trim();
            final String pwdTwo = secondPwdInput.getText().toString().trim();

            // The first tip turns dark when the first password is valid and red when it is not. It
            // is never hidden.
            if (InputValidator.isValidPassword(pwdOne)) {
                firstPwdTip.setTextColor(Color.parseColor("#212121"));
            } else {
                firstPwdTip.setTextColor(Color.parseColor("#F44336"));
            }

            // The mismatch tip stays hidden while the confirmation is empty, so it does not show
            // before the user starts typing. For example, "abc123" then "abc12" shows the tip, but
            // an empty second field does not.
            if (TextUtils.isEmpty(pwdTwo) || pwdTwo.equals(pwdOne)) {
                secondPwdTip.setVisibility(View.GONE);
            } else {
                secondPwdTip.setVisibility(View.VISIBLE);
            }

            //检测两次密码正确并且相等
            if (InputValidator.isValidPassword(pwdOne)
                    && InputValidator.isValidPassword(pwdTwo)
                    && pwdOne.equals(pwdTwo)) {
                nextButton.setEnabled(true);
                //重置FocusBackgroundColor属性
                nextButton.setBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
                nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
                nextButton.setFocusBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_pressed)));
            } else {
                nextButton.setEnabled(false);
                nextButton.setDisableBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
                nextButton.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
            }
        }
    };

    public EmailResetPwdDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_email_reset_pwd;
    }

    /**
     * Dismisses explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            // In bind mode, closing returns to the verify-code dialog. In any other mode, it
            // switches to the login dialog with empty parameters.
            if (FuncTypeUtils.isBind(funcType)) {
                openVerifyCodeDialog();
            } else {
                DialogNavigator.switchDialog(activity, EmailLoginDialog.class, DialogNavigator.newParams(), true);
            }
        } else if (v == backLayout) {
            Logger.d("hgsdk.email.reset.pwd", "call...back");
            dismiss();
        } else if (v == nextButton) {
            Logger.d("hgsdk.email.reset.pwd", "call...next");
            submitPassword();
        }
    }

    /**
     * Dismisses this dialog first, then opens the verify-code dialog without arguments.
     */
    public final void openVerifyCodeDialog() {
        dismiss();
        DialogNavigator.showDialog(activity, EmailSendVerifyCodeDialog.class);
    }

    /**
     * Reads only the first password field, which the watcher has already checked against the
     * second one before enabling the next button.
     */
    public final void submitPassword() {
        final String pwd = firstPwdInput.getText().toString().trim();
        if (FuncTypeUtils.isBind(funcType)) {
            // If bind mode has no listener, the click is silently ignored and the dialog stays
            // open.
            if (bindListener != null) {
                final ThirdChannel thirdChannel = ThirdChannel.EMAIL_LOGIN;
                final LoginResult ret = new LoginResult(thirdChannel);
                ret.setAccessToken(verifyToken);
                ret.putExtra("email", email);
                ret.putExtra("password", pwd);

                // The verify-code dialog is reopened before the listener receives the credentials.
                openVerifyCodeDialog();
                bindListener.onLoginSucceed(thirdChannel, ret);
            }
        } else {
            showLoading();

            final Map<String, Object> params = new HashMap<>();
            params.put("email", email);
            params.put("password", pwd);
            params.put("verifyToken", verifyToken);

            // The register path is used only when isRegister is true. Every other non-bind type
            // goes to the reset-password path.
            final ApiConstants.ApiPath apiPath = FuncTypeUtils.isRegister(funcType)
                    ? ApiConstants.ApiPath.EMAIL_REGISTER : ApiConstants.ApiPath.EMAIL_RESET_PWD;
            HttpUtils.request(activity, apiPath.getPath(), params, new HttpCallback<ApiResponse>(ApiResponse.class) {
                @Override
                public void onFailure(int statusCode, String err) {
                    EmailResetPwdDialog.this.hideLoading();

                    // Records the failure event with the error message and status code, then shows
                    // both in a toast. The dialog stays open so the user can retry.
                    Analytics.track(activity, "g_email_bind_code_failed", "msg", err, "code", statusCode);
                    Logger.d("hgsdk.email.reset.pwd", "bindEmail...onFailure...statusCode:" + statusCode + "..err:" + err);
                    CommonUtils.showToast(activity, "code:" + statusCode + " msg:" + err, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(ApiResponse result, boolean isCache) {
                    Logger.d("hgsdk.email.reset.pwd","bindEmail...onSuccess...result.code:" + result.getCode()
                            + "..result.msg:" + result.getMsg());
                    EmailResetPwdDialog.this.hideLoading();

                    // Only code 0 counts as success. Any other code shows the server code and
                    // message, and the dialog stays open.
                    if (result.getCode() == 0) {
                        final String msg = activity.getString(ResUtils.id(activity,
                                FuncTypeUtils.isRegister(funcType)
                                        ? R.string.hg_str_email_register_success_tip
                                        : R.string.hg_str_email_reset_password_success_tip));
                        CommonUtils.showToast(activity, msg, Toast.LENGTH_SHORT);

                        if (FuncTypeUtils.isRegister(funcType)) {  // 注册成功
                            // Joins the email and password with the literal "split_string".
                            // EmailLoginDialog.onRet splits on this separator, fills its fields,
                            // and logs in.
                            final String emailPwd = email + "split_string" + pwd;
                            if (registerListener != null) {
                                registerListener.onRet(emailPwd);
                            }
                        }

                        // Uses its own isResetPassword check rather than the else branch, so a
                        // type that is neither register nor reset-password updates nothing here.
                        if (FuncTypeUtils.isResetPassword(funcType)) {
                            Global.getInstance().updateEmailPassWord(activity, email, pwd);
                        }

                        // On every successful request, the flow ends on a new login dialog with
                        // empty parameters.
                        DialogNavigator.switchDialog(activity, EmailLoginDialog.class, DialogNavigator.newParams(), true);
                    } else {
                        CommonUtils.showToast(activity, "code:" + result.getCode() + " msg:" + result.getMsg(), Toast.LENGTH_SHORT);
                    }
                }
            });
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

        // Casts the argument to Integer and unboxes it.
        this.funcType = (Integer) getArgument("func_type");

        if (FuncTypeUtils.isBind(funcType)) {
            bindListener = (OnLoginListener) getArgument("bind_listener");
        } else if (FuncTypeUtils.isRegister(funcType)) {
            registerListener = (IResultListener) getArgument("register_listener");
        }

        // The email and token are read in every mode, because each submit branch needs them.
        email = (String) getArgument("email");
        verifyToken = (String) getArgument("token");
    }

    @Override
    public void initViews() {
        // Records a show event each time the views are built.
        Analytics.track(activity, "g_email_bind_show");

        backLayout = (FrameLayout) findViewById(R.id.img_back);
        backLayout.setOnClickListener(this);

        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);

        nextButton = (FancyButton) findViewById(R.id.btn_next);
        // Disabled until the watcher sees two valid, matching passwords. The disabled colours are
        // set here because the watcher has not run yet.
        nextButton.setEnabled(false);
        nextButton.setDisableBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        nextButton.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        nextButton.setOnClickListener(this);

        firstPwdInput = (EditText) findViewById(R.id.et_pwd1);
        firstPwdInput.addTextChangedListener(pwdWatcher);

        secondPwdInput = (EditText) findViewById(R.id.et_pwd2);
        secondPwdInput.addTextChangedListener(pwdWatcher);

        firstPwdTip = (TextView) findViewById(R.id.pwd_tip1);

        secondPwdTip = (TextView) findViewById(R.id.pwd_tip2);
        // Hidden at first, matching the watcher's rule for an empty confirmation.
        secondPwdTip.setVisibility(View.GONE);
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Inside the full-screen window, the root view is sized to the dialog dimensions and
        // centred.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
