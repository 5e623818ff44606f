package com.ralsatec.global.analyze;

import android.app.Activity;
import android.content.Context;

/**
 * 登录流程打点; every event goes through Analytics.track.
 */
public class DataAnalyzeUtils {

    public static void track(Context context, String event) {
        Analytics.track(context, event);
    }

    /**
     * @param source    "1" chosen in the login dialog, "0" started by the SDK
     * @param loginType channel tag or login name
     * @param bind      "1" for a bind, "0" for a login
     */
    public static void chooseLoginType(Context context, String source, String loginType, String bind) {
        Analytics.track(context, "g_l_choose_type", "source", source, "login_type", loginType, "bind", bind);
    }

    public static void callChooseLoginType(Context context, String source, String loginType, String bind) {
        Analytics.track(context, "g_l_call_choose_type", "source", source, "login_type", loginType, "bind", bind);
    }

    /**
     * @param status "1" success, "0" failure or cancel
     */
    public static void loginCallBack(Context context, String source, String loginType, String bind, String status, String msg) {
        Analytics.track(context, "g_l_callback", "source", source, "login_type", loginType, "bind", bind,
                "status", status, "msg", msg);
    }

    public static void loginCheckCallBack(Context context, String source, String loginType, String bind, String status, String msg) {
        Analytics.track(context, "g_l_check_callback", "source", source, "login_type", loginType, "bind", bind,
                "status", status, "msg", msg);
    }

    public static void showLoginWindow(Activity activity) {
        Analytics.track(activity, "g_l_show_window", "activity", activity.getClass().getSimpleName());
    }

    /**
     * The login window stayed 20 s without a tap.
     */
    public static void trackWindow(Activity activity) {
        Analytics.track(activity, "g_l_window_idle", "activity", activity.getClass().getSimpleName());
    }

    public static void buriedPoint(Context context, String event, String status, String value, String msg) {
        Analytics.track(context, event, "status", status, "value", value, "msg", msg);
    }
}
