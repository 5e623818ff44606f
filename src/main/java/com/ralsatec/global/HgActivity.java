/*
 * Hosts dialogs managed by DialogNavigator. launch passes a type extra, and onCreate opens
 * AlreadyRelatedDialog for type 1 or IndexDialog for type 10, both with an overlay flag. Each
 * lifecycle callback is forwarded to DialogNavigator, so it can track the dialogs attached to this
 * activity.
 */
package com.ralsatec.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsatec.global.ui.dialog.AlreadyRelatedDialog;
import com.ralsatec.global.ui.dialog.IndexDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;

/**
 * 透明的宿主 Activity：按类型打开账号中心（1）或切换账号的登录框（10），
 * 最后一个对话框关闭时由 DialogNavigator 结束。
 */
public class HgActivity extends Activity {

    private static final String EXTRA_TYPE = "type";

    public static final int TYPE_ACCOUNT_CENTER = 1;
    public static final int TYPE_SWITCH_ACCOUNT = 10;

    public static void launch(Activity activity, int type) {
        Intent intent = new Intent(activity, HgActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Yields -1 when the extra is missing; that matches neither type, so no dialog opens and
        // the check below finishes the activity.
        int type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        DialogNavigator.ParamsBuilder<String, Object> params = DialogNavigator.newParams();
        params.put("key_overlay", true);
        if (type == TYPE_ACCOUNT_CENTER) {
            params.put("type", TYPE_ACCOUNT_CENTER);
            DialogNavigator.showDialog(this, AlreadyRelatedDialog.class, params, false);
        } else if (type == TYPE_SWITCH_ACCOUNT) {
            // 切换账号时允许返回
            params.put("dialog_back", true);
            DialogNavigator.showDialog(this, IndexDialog.class, params, false);
        }
        // Covers unknown types and a navigator that opened nothing, so an empty host does not stay
        // on screen.
        if (!DialogNavigator.hasDialog(this)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogNavigator.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DialogNavigator.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DialogNavigator.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy, so the navigator's cleanup runs ahead of the activity's
        // own teardown.
        DialogNavigator.onDestroy(this);
        super.onDestroy();
    }
}
