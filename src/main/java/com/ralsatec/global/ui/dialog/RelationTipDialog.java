/*
 * Shows a result card with a title, a message and an OK control that dismisses it. initViews fills
 * it with the bind-success texts through showResult. RelationFailedDialog overrides initViews to
 * pass failure texts through the same method, so the confirm listener is set in either case.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

/**
 * Shown in place of the account centre after a channel was bound; OK closes it.
 */
public class RelationTipDialog extends BaseDialog {

    public TextView confirmButton;

    public RelationTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_relation_result;
    }

    @Override
    public void initViews() {
        showResult(getResString(R.string.hg_sdk_relation_success_title), getResString(R.string.hg_sdk_relation_success_msg));
    }

    /**
     * Must run during or after initViews, once the content view exists. It is also the only place
     * confirmButton is assigned, so a subclass that skips it leaves OK without a listener and
     * onClick never matches.
     */
    public final void showResult(String titleText, String messageText) {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(titleText);
        TextView message = (TextView) findViewById(R.id.tv_message);
        message.setText(messageText);

        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == confirmButton) {
            dismiss();
        }
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Only as tall as the message needs.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
