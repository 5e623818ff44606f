package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

import java.util.Map;

/**
 * Pushed over the account centre when a bind request fails: shows the server's "error_msg" and
 * OK returns to the account centre.
 */
public class RelationFailedDialog extends BaseDialog {

    public String errorMsg;

    public TextView confirmButton;

    public RelationFailedDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_relation_result;
    }

    @Override
    public void parseArguments(Map<String, Object> arguments) {
        super.parseArguments(arguments);
        Object msg = getArgument("error_msg");
        errorMsg = msg == null ? null : String.valueOf(msg);
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findView(R.id.tv_title);
        title.setText(getResString(R.string.hg_sdk_relation_failed_title));
        TextView message = (TextView) findView(R.id.tv_message);
        // A failure without a message still tells the user something went wrong.
        message.setText(TextUtils.isEmpty(errorMsg) ? getResString(R.string.hg_sdk_relation_failed_default) : errorMsg);

        confirmButton = (TextView) findView(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == confirmButton) {
            closeDialog();
        }
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }
}
