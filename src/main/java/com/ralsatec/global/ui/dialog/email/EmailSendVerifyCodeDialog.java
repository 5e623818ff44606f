/*
 * Runs one email-code step used by three modes picked by funcType: register, bind, and a third
 * mode for any other value. The user enters an email. Tapping the countdown view fetches an image
 * verify code and shows it in ImgVerityCodeDialog. That dialog's listener hands back the typed
 * code to sendEmailVerifyCode, which asks the server to mail a code and, on code 0, starts the
 * countdown. Tapping next posts the email and mailed code to verifyEmail, which on code 0 opens
 * EmailResetPwdDialog with the mode, listeners, email and token. parseArguments must run before
 * initViews, because initViews reads funcType to pick the title and which controls show.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.domain.ApiResponse;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.impl.dialog.functype.FuncTypeUtils;
import com.ralsatec.global.internal.account.email.model.ImageVerifyCodeResult;
import com.ralsatec.global.internal.account.email.model.VerifyEmailResult;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;
import com.ralsatec.global.widget.textview.CountDownTextView;

import java.util.HashMap;
import java.util.Map;

public class EmailSendVerifyCodeDialog extends BaseDialog {
    /**
     * View references assigned in initViews. onClick compares the clicked view against them by
     * identity, so each must be the same instance that got this dialog as its click listener.
     */
    public FrameLayout closeButton;
    public FrameLayout backButton;
    public EditText emailInput;
    public EditText verifyCodeInput;
    public CountDownTextView countDownView;
    public FancyButton nextButton;
    public CheckBox agreeCheckBox;

    /**
     * Overwritten in parseArguments. initViews reads it to choose the title and which controls
     * show, so it must be set before initViews runs.
     */
    public int funcType = 1;
    /**
     * Only set in bind mode and otherwise stays null. It is passed on unchanged to
     * EmailResetPwdDialog under "bind_listener".
     */
    public OnLoginListener bindListener = null;
    /**
     * Only set in register mode and otherwise stays null. It is forwarded under
     * "register_listener" the same way as bindListener.
     */
    public IResultListener registerListener = null;


    public EmailSendVerifyCodeDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_email_verify_code;
    }

    /**
     * Makes the dialog window fill the screen and centers it. The visible card is then sized
     * separately in setupLayoutParams.
     */
    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    /**
     * Sizes the layout_root view to getDialogWidth by getDialogHeight and centers it inside the
     * full-screen window set up in setContentView.
     */
    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();

        View root = findViewById(R.id.layout_root);
        FrameLayout.LayoutParams rootLP = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        rootLP.gravity = Gravity.CENTER;
        root.setLayoutParams(rootLP);
    }

    /**
     * "func_type" must be present and an Integer. A null value fails when unboxed into the int
     * field, and a value of another type fails the cast. The listener read depends on the mode,
     * and the third mode reads no listener.
     */
    @Override
    public void parseArguments(Map<String, Object> args) {
        super.parseArguments(args);
        this.funcType = (Integer) getArgument("func_type");
        if (FuncTypeUtils.isBind(funcType)) {
            this.bindListener = (OnLoginListener) getArgument("bind_listener");
        } else if (FuncTypeUtils.isRegister(funcType)) {
            this.registerListener = (IResultListener) getArgument("register_listener");
        }
    }

    @Override
    public void initViews() {
        this.backButton = (FrameLayout) findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        this.closeButton = (FrameLayout) findViewById(R.id.img_close);
        closeButton.setOnClickListener(this);

        emailInput = (EditText) findViewById(R.id.et_email);
        // After each edit to the email, recomputes whether the send-code control and the next
        // button are enabled. The other watcher and onAgreeChecked use the same rules.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailStr = EmailSendVerifyCodeDialog.this.emailInput.getText().toString().trim();

                EmailSendVerifyCodeDialog.this.countDownView.setEnabled(!TextUtils.isEmpty(emailStr) && InputValidator.isValidEmail(emailStr));

                String codeStr = EmailSendVerifyCodeDialog.this.verifyCodeInput.getText().toString().trim();
                if (TextUtils.isEmpty(emailStr) || !InputValidator.isValidEmail(emailStr) || TextUtils.isEmpty(codeStr)) {
                    EmailSendVerifyCodeDialog.this.updateNextButton(false);
                } else {
                    if (FuncTypeUtils.isRegister(funcType)) {
                        updateNextButton(agreeCheckBox.isChecked());
                    } else {
                        updateNextButton(true);
                    }
                }
            }
        });

        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
        // Applies the same next-button rule as the email watcher. It leaves countDownView alone
        // because sending depends on the email only.
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailStr = EmailSendVerifyCodeDialog.this.emailInput.getText().toString().trim();
                String codeStr = EmailSendVerifyCodeDialog.this.verifyCodeInput.getText().toString().trim();

                if (TextUtils.isEmpty(emailStr) || !InputValidator.isValidEmail(emailStr) || TextUtils.isEmpty(codeStr)) {
                    updateNextButton(false);
                } else {
                    if (FuncTypeUtils.isRegister(funcType)) {
                        updateNextButton(agreeCheckBox.isChecked());
                    } else {
                        updateNextButton(true);
                    }
                }
            }
        });

        countDownView = (CountDownTextView) findViewById(R.id.count_down);
        // Starts disabled because the email field is empty at first. The email watcher enables it
        // once a valid address is typed.
        countDownView.setEnabled(false);
        countDownView.setOnClickListener(this);

        nextButton = (FancyButton) findViewById(R.id.btn_next);
        // Starts disabled with the disabled colors already applied. updateNextButton takes over
        // once any watcher or the checkbox fires.
        nextButton.setEnabled(false);
        nextButton.setDisableBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        nextButton.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        nextButton.setOnClickListener(this);

        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree_protocol);
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAgreeChecked(buttonView, isChecked));

        InputValidator.initProtocolCheckBox(activity, agreeCheckBox);

        TextView tv = (TextView) findViewById(R.id.tv_title);
        // Chooses the title and control visibility by mode. Only register shows the agreement box.
        // Bind also hides the close button, which leaves back as the on-screen way out.
        if(FuncTypeUtils.isRegister(funcType)) {
            tv.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_register_text)));
            agreeCheckBox.setVisibility(View.VISIBLE);
        } else if(FuncTypeUtils.isBind(funcType)) {
            tv.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_bind)));
            agreeCheckBox.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else {
            tv.setText(activity.getResources().getString(ResUtils.id(activity, R.string.hg_str_email_forgot_password)));
            agreeCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Ticking the box re-runs the email and code check. It does not read the box again, since
     * isChecked is already true. Unticking always disables next.
     */
    private void onAgreeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String emailStr = emailInput.getText().toString().trim();
            String codeStr = verifyCodeInput.getText().toString().trim();
            boolean stat = !TextUtils.isEmpty(emailStr) && InputValidator.isValidEmail(emailStr) && !TextUtils.isEmpty(codeStr);
            updateNextButton(stat);
        } else {
            updateNextButton(isChecked);
        }
    }

    /**
     * Enables or disables the next button and applies the matching colors.
     */
    public final void updateNextButton(boolean enabled) {
        // The enabled path sets border, background and pressed colors. The disabled path sets only
        // the disable colors, so the button's look follows every call.
        if (enabled) {
            nextButton.setEnabled(true);

            nextButton.setBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            nextButton.setBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_normal)));
            nextButton.setFocusBackgroundColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_main_visual_color_pressed)));
        } else {
            nextButton.setEnabled(false);
            nextButton.setDisableBackgroundColor(this.activity.getResources().getColor(ResUtils.id(this.activity, R.color.hg_sdk_disable_visual_color)));
            nextButton.setDisableBorderColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_disable_visual_color)));
        }
    }

    @Override
    public void onBackPressed() {
        // dismiss runs first, then the default back handling.
        dismiss();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for any base handling, then the identity checks below route the
        // click.
        super.onClick(v);

        if(v == closeButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...close");
            // Close unwinds the dialog stack back to EmailLoginDialog with empty params. Back only
            // dismisses this dialog.
            DialogNavigator.popToDialog(activity, EmailLoginDialog.class, DialogNavigator.newParams(), true);
        } else if(v == backButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...back");
            dismiss();
        } else if(v == countDownView) {
            Logger.d("hgsdk.email.send.verify.code", "call...verify..email..again");
            // Tapping the countdown does not mail a code directly. It first fetches an image
            // verify code, and the email request happens only after the user answers it.
            sendImageVerifyCode();
        } else if(v == nextButton) {
            Logger.d("hgsdk.email.send.verify.code", "call...btn..finish");
            verifyEmail();
        }

    }

    public final void verifyEmail() {

        // Every path through both callbacks calls hideLoading, so the loading indicator is cleared
        // on success, server error and failure.
        showLoading();

        HashMap<String, Object> params = new HashMap<>();

        // Read when the request is made and captured as final for the callback. The next dialog
        // gets the address that was verified, even if the field changes while the request is in
        // flight.
        final String email = emailInput.getText().toString().trim();
        String verifyCode = verifyCodeInput.getText().toString().trim();

        params.put("email", email);
        params.put("code", verifyCode);

        HttpUtils.request(activity, ApiConstants.ApiPath.EMAIL_VERIFY_CODE.getPath(), params, new HttpCallback<VerifyEmailResult>(VerifyEmailResult.class) {

            @Override
            public void onSuccess(VerifyEmailResult result, boolean isCache) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                Logger.d("hgsdk.email.send.verify.code", "verifyEmail..onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                // Only code 0 counts as verified. Both listener entries are put even when null, so
                // the next dialog gets whichever one this mode supplied.
                if (result.getCode() == 0) {
                    DialogNavigator.ParamsBuilder<String, Object> paramsBuilder = DialogNavigator.newParams();
                    paramsBuilder.put("key_overlay", Boolean.TRUE);
                    paramsBuilder.put("func_type", funcType);
                    paramsBuilder.put("bind_listener", bindListener);
                    paramsBuilder.put("register_listener", registerListener);
                    paramsBuilder.put("email", email);
                    paramsBuilder.put("token", result.getToken());
                    DialogNavigator.showDialog(activity, EmailResetPwdDialog.class, paramsBuilder);
                } else {
                    // A non-zero server code leaves the user on this dialog and shows the server's
                    // code and message in a toast.
                    CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + result.getCode() + " msg:" + result.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, String err) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                // onFailure covers requests that got no usable result. The toast shows statusCode
                // and the error text in the same format as server errors.
                Logger.d("hgsdk.email.send.verify.code", "verifyEmail..onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + statusCode + " msg:" + err, Toast.LENGTH_SHORT);
            }
        });
    }

    public final void sendImageVerifyCode() {
        showLoading();

        // The image-code request sends no parameters.
        HashMap<String, Object> params = new HashMap<>();

        HttpUtils.request(activity, ApiConstants.ApiPath.EMAIL_SEND_IMAGE_VERIFY_CODE.getPath(), params, new HttpCallback<ImageVerifyCodeResult>(ImageVerifyCodeResult.class) {

            @Override
            public void onSuccess(ImageVerifyCodeResult result, boolean isCache) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                if(result.getCode() == 0) {
                    DialogNavigator.ParamsBuilder paramsBuilder = DialogNavigator.newParams();
                    paramsBuilder.put("image_verify_code", result.getImageCode());
                    paramsBuilder.put("key_overlay", Boolean.TRUE);
                    // The lambda is the link to the next step. When ImgVerityCodeDialog reports
                    // the entered code, it is passed to sendEmailVerifyCode on this dialog.
                    paramsBuilder.put("listener", (IResultListener) code -> sendEmailVerifyCode(code));

                    DialogNavigator.showDialog(activity, ImgVerityCodeDialog.class, paramsBuilder, false);
                } else {
                    // On a non-zero code no image dialog opens, so the email request is never
                    // made.
                    CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + result.getCode() + " msg:" + result.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, String err) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + statusCode + " msg:" + err, Toast.LENGTH_SHORT);
            }
        });
    }

    public final void sendEmailVerifyCode(String imageCode) {

        showLoading();

        HashMap<String, Object> params = new HashMap<>();

        // The email is read again here instead of being taken from the earlier image-code step. It
        // reflects the field at the moment the image code is submitted.
        String emailSendTo = emailInput.getText().toString().trim();

        params.put("code", imageCode);
        params.put("email", emailSendTo);

        String emailType;

        // emailType depends on mode. Bind sends "bindCode", register sends "verifyCode", and any
        // other mode sends "updateCode". For example, a register funcType yields "verifyCode" and
        // no accessToken.
        if(FuncTypeUtils.isBind(funcType)) {
            emailType = "bindCode";
            LoginResult2 loginResult = Global.getInstance().getLoginResult();
            // In bind mode the current login's accessToken is added when one exists. With no
            // stored login result, the request still goes out without it.
            if(loginResult != null) {
                params.put("accessToken", loginResult.getAccessToken());
            }
        } else {
            emailType = FuncTypeUtils.isRegister(funcType) ? "verifyCode" : "updateCode";
        }

        params.put("emailType", emailType);

        HttpUtils.request(activity, ApiConstants.ApiPath.EMAIL_SEND_VERIFY_CODE.getPath(), params, new HttpCallback<ApiResponse>(ApiResponse.class) {

            @Override
            public void onSuccess(ApiResponse result, boolean isCache) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onSuccess...result.code:" + result.getCode() + "..result.msg:" + result.getMsg());
                if(result.getCode() == 0) {
                    // The countdown starts only after the server accepts the send with code 0.
                    // Non-zero codes and failures show a toast instead.
                    EmailSendVerifyCodeDialog.this.countDownView.startCountDown();
                } else {
                    CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + result.getCode() + " msg:" + result.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, String err) {
                EmailSendVerifyCodeDialog.this.hideLoading();
                Logger.d("hgsdk.email.send.verify.code", "sendEmailVerifyCode.onFailure...statusCode:" + statusCode + "..err:" + err);
                CommonUtils.showToast(EmailSendVerifyCodeDialog.this.activity, "code:" + statusCode + " msg:" + err, Toast.LENGTH_SHORT);
            }
        });
    }
}
