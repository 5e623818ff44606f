/*
 * A dialog with no layout of its own that logs a start step when built, then logs an end step with
 * the back flag once its view finishes and hands off to LoginDialog. parseArguments reads
 * "dialog_back" into backEnabled; onViewEnd reports it, and openLoginDialog forwards it to
 * LoginDialog. When GlobalState reports ready, the current login list is logged and synced before
 * that handoff.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;

import com.ralsatec.global.analyze.Analytics;
import com.ralsatec.global.global.GlobalState;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.SessionUtils;

import java.util.Map;

public class IndexDialog extends BaseDialog{

    public boolean backEnabled;

    public IndexDialog(Activity activity) {
        super(activity);
        Analytics.trackStep(
                activity,
                "g_l_getlogtype",
                "v_start");
    }

    @Override
    public void onViewEnd(){
        super.onViewEnd();

        Analytics.trackStep(
                this.activity,
                "g_l_getlogtype",
                "v_end",
                "can_back",backEnabled
        );

        openLoginDialog();
    }

    public final void openLoginDialog() {

        if(GlobalState.isReady()) {


            Analytics.track(
                    activity,
                    "g_l_getlogtype",
                    "login_list",
                    SessionUtils.getLoginList()
            );

            SessionUtils.syncLoginList(activity);
        }

        DialogNavigator.ParamsBuilder<String, Object> params = DialogNavigator.newParams();
        params.put("key_overlay",Boolean.TRUE);
        // Forwards the back flag under the same key that LoginDialog.parseArguments reads, so both
        // dialogs agree on whether back may close them.
        params.put("dialog_back",backEnabled);
        DialogNavigator.showDialog(activity,LoginDialog.class,params,true);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void parseArguments(Map<String, Object> data) {
        super.parseArguments(data);

        backEnabled = getParam("dialog_back",false);

    }

    @Override
    public void initViews() {

    }
}
