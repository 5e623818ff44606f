package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;

import com.ralsatec.global.R;

import java.util.Map;

/**
 * Pushed over the account centre when a bind request fails: shows the server's "error_msg" and
 * OK returns to the account centre.
 */
public class RelationFailedDialog extends RelationTipDialog {

    public String errorMsg;

    public RelationFailedDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void parseArguments(Map<String, Object> arguments) {
        super.parseArguments(arguments);
        Object msg = getArgument("error_msg");
        errorMsg = msg == null ? null : String.valueOf(msg);
    }

    @Override
    public void initViews() {
        // A failure without a message still tells the user something went wrong.
        showResult(getResString(R.string.hg_sdk_relation_failed_title),
                TextUtils.isEmpty(errorMsg) ? getResString(R.string.hg_sdk_relation_failed_default) : errorMsg);
    }
}
