/*
 * Shows a fixed help layout whose only control is a close button. A click on it dismisses the
 * dialog, which through BaseDialog.dismiss clears its handler, calls DialogNavigator.remove and
 * then onDestroy.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

/**
 * Help text for players stuck at login, opened over LoginDialog from its help button. Closing it
 * returns to the login list underneath.
 */
public class HelpSupportDialog extends BaseDialog {

    public FrameLayout closeLayout;

    public HelpSupportDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_help_support;
    }

    @Override
    public void initViews() {
        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            dismiss();
        }
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Unlike the wrap-content dialogs, this one takes the full getDialogHeight, a fixed height
        // of at most 320dp or 85% of the screen height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
