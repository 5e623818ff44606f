/*
 * Shows a code taken from the dialog arguments and asks the user to type it back. parseArguments
 * reads the code and the IResultListener before initViews runs, so the code text is set once, when
 * the view is built. The confirm button starts disabled, and the watcher enables it while the
 * trimmed answer is non-empty. submitAnswer trims the answer, dismisses the dialog and then calls
 * the listener's onRet with it.
 */
package com.ralsatec.global.ui.dialog.email;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

/**
 * Image code step before an email code is mailed: shows the short code the server issued
 * ("image_verify_code"), and confirm hands the user's answer to "listener", which sends the mail.
 */
public class ImgVerityCodeDialog extends BaseDialog {

    public FrameLayout closeLayout;
    public TextView imageCodeText;
    public EditText answerInput;
    public FancyButton confirmButton;

    /**
     * Starts as an empty string, and parseArguments maps a missing argument to "" as well, so
     * setText never gets null.
     */
    public String imageCode = "";
    public IResultListener resultListener;

    public ImgVerityCodeDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_img_verify_code;
    }

    @Override
    public void parseArguments(Map<String, Object> arguments) {
        super.parseArguments(arguments);
        Object code = getArgument("image_verify_code");
        imageCode = code == null ? "" : String.valueOf(code);
        // A missing listener leaves this null. A value of another type throws ClassCastException
        // here while the dialog is being prepared, before it is shown.
        resultListener = (IResultListener) getArgument("listener");
    }

    @Override
    public void initViews() {
        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);

        imageCodeText = (TextView) findViewById(R.id.tv_image_code);
        imageCodeText.setText(imageCode);

        confirmButton = (FancyButton) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        setButtonEnabled(confirmButton, false);

        answerInput = (EditText) findViewById(R.id.et_image_code);
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input keeps the button disabled, matching the check in
                // submitAnswer.
                setButtonEnabled(confirmButton, !TextUtils.isEmpty(s.toString().trim()));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            dismiss();
        } else if (v == confirmButton) {
            submitAnswer();
        }
    }

    public final void submitAnswer() {
        String answer = answerInput.getText().toString().trim();
        if (TextUtils.isEmpty(answer)) {
            showToast(getResString(R.string.hg_sdk_img_code_empty));
            return;
        }
        // Closed first, so the verify-code dialog underneath is on top while it sends the mail.
        dismiss();
        // With no listener the dialog still closes and the answer is dropped.
        if (resultListener != null) {
            resultListener.onRet(answer);
        }
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Height wraps the content; width follows getDialogWidth.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
