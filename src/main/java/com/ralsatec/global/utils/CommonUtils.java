/*
 * Holds the shared steps of the login dialogs. These steps build request parameters and results,
 * store and reload third-party tokens through ConfigUtil, and keep the login history through
 * SessionUtils. They also finish tourist, email and account logins by setting the result on
 * Global, notifying it with a state code and closing every dialog of the Activity. A state of 0
 * means success and is saved to the session. A state of 3 means the account must be bound and is
 * not saved. A static application context is captured on the way so that setHideTourist can write
 * preferences without a caller context.
 */
package com.ralsatec.global.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 登录流程的公用方法
 */
public class CommonUtils {

    /**
     * Written as the int 0 by setHideTourist; ConfigUtil reads it back as an Integer or as a
     * numeric string.
     */
    public static final String KEY_SHOW_TOURIST = "hgIsShowTourist";

    /** The application context, taken from the latest call that had a context. */
    private static Context sAppContext;

    public static void keepAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context, so sAppContext
            // is never set to null by this method.
            sAppContext = app != null ? app : context;
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * @return the third-party result's extras as a JSON object text, "" when there are none
     */
    public static String getThirdLoginExtra(LoginResult result) {
        if (result == null || result.getExtra().isEmpty()) {
            return "";
        }
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : result.getExtra().entrySet()) {
            Object value = entry.getValue();
            // Only plain values travel; objects such as a nested login result stay on the device.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                try {
                    object.put(entry.getKey(), value);
                } catch (JSONException e) {
                    // JSONObject.put rejects NaN and infinite doubles. Such an entry is logged and
                    // left out, and the others are kept.
                    Logger.d("extra " + entry.getKey() + " skipped: " + e.getMessage());
                }
            }
        }
        // An empty object yields "" rather than "{}", so getParams and the stored extra carry ""
        // when nothing was kept.
        return object.length() == 0 ? "" : object.toString();
    }

    public static HashMap<String, Object> getParams(int userType, String token, String openId, String extra) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userType", userType);
        params.put("accessToken", token);
        params.put("openId", openId);
        // The keys are fixed. HttpUtils.request leaves out any entry whose value is null, so a
        // null token or openId is not sent at all.
        params.put("extra", extra);
        return params;
    }

    /**
     * Keeps the third-party login data so the next start can log in with it.
     */
    public static void saveThirdLoginData(Activity activity, ThirdChannel channel, LoginResult result, String extra) {
        if (channel == null || result == null) {
            Logger.d("saveThirdLoginData: no channel or result");
            return;
        }
        // For a channel value of 3 the keys are "hg.account.type.3", "hg.account.type.3openid" and
        // "hg.account.type.3extra". ConfigUtil.clearLineToken and ConfigUtil.clear remove these
        // same keys.
        String key = ConfigUtil.THIRD_TOKEN_PREFIX + channel.getValueInt();
        ConfigUtil.writeConfig2SharedPreferences(activity, key, result.getAccessToken());
        ConfigUtil.writeConfig2SharedPreferences(activity, key + "openid", result.getOpenId());
        ConfigUtil.writeConfig2SharedPreferences(activity, key + "extra", extra);
    }

    /**
     * The object HttpUtils fills from a third-party login reply, preset with the user type and
     * carrying the third-party result.
     */
    public static LoginResult2 getAutoLoginResult(LoginResult result, int userType, String extra) {
        LoginResult2 loginResult = new LoginResult2();
        // Preset here because HttpUtils.fill overwrites only fields whose names appear in the
        // reply. A reply without userType keeps this value.
        loginResult.setUserType(userType);
        if (result != null) {
            loginResult.setThirdLoginResult(result);
        }
        return loginResult;
    }

    /**
     * The same for a login with stored third-party data: the third-party result is rebuilt from
     * the token, open id and extras.
     */
    public static LoginResult2 getAutoLoginResult(int userType, String token, String openId, String extra, String extraData) {
        LoginResult2 loginResult = new LoginResult2();
        loginResult.setUserType(userType);
        ThirdChannel channel = ThirdChannel.create(userType);
        // If the user type maps to no channel, or no token is stored, the result carries no
        // third-party result at all.
        if (channel != null && !TextUtils.isEmpty(token)) {
            LoginResult thirdResult = new LoginResult(channel);
            thirdResult.setAccessToken(token);
            thirdResult.setOpenId(openId);
            putJsonExtras(thirdResult, extra);
            // extraData's entries are put after extra's. Either string may be empty or invalid,
            // and is then skipped on its own.
            putJsonExtras(thirdResult, extraData);
            loginResult.setThirdLoginResult(thirdResult);
        }
        return loginResult;
    }

    private static void putJsonExtras(LoginResult result, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // The constructor throws before any key is copied, so a malformed string adds nothing
            // rather than part of its keys.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.putExtra(key, object.get(key));
            }
        } catch (JSONException e) {
            Logger.d("stored extra is not JSON: " + e.getMessage());
        }
    }

    /**
     * @return the login history, or null when it is empty
     */
    public static ArrayList<AccountInfo> getHistoryUserList(Context context) {
        keepAppContext(context);
        ArrayList<AccountInfo> accounts = SessionUtils.loadAccounts(context);
        // Callers get null, never an empty list, when there is no history.
        return accounts.isEmpty() ? null : accounts;
    }

    /**
     * An email account shows its address as the user name.
     */
    public static void emailSpecial(ThirdChannel channel, LoginResult2 data, LoginResult result) {
        if (channel != ThirdChannel.EMAIL_LOGIN || data == null || result == null) {
            return;
        }
        Object email = result.getExtra("email");
        // A missing, non-text or empty email leaves the user name set by the server.
        if (email instanceof String && !TextUtils.isEmpty((String) email)) {
            data.setUsername((String) email);
        }
    }

    /**
     * Once an account has a bound login, the login dialog no longer offers the tourist login.
     */
    public static void setHideTourist() {
        // Empty until keepAppContext has been called with a non-null context, for example by any
        // ConfigUtil access or by getHistoryUserList.
        Context context = sAppContext;
        if (context == null) {
            Logger.d("setHideTourist: no context yet");
            return;
        }
        ConfigUtil.writeConfig2SharedPreferences(context, KEY_SHOW_TOURIST, 0);
    }

    /**
     * Drops the tourist entries of this suid from the login history (the account is bound now).
     */
    public static void removeTouristCacheAfterBind(Activity activity, String suid) {
        if (TextUtils.isEmpty(suid)) {
            return;
        }
        ArrayList<AccountInfo> accounts = SessionUtils.loadAccounts(activity);
        boolean changed = false;
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Every matching tourist entry is removed, not only the first.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            AccountInfo account = accounts.get(i);
            if (account.loginType == ThirdChannel.TOURIST.getValueInt() && suid.equals(account.suid)) {
                accounts.remove(i);
                changed = true;
            }
        }
        // The history is written back only when something was removed.
        if (changed) {
            SessionUtils.storeAccounts(activity, accounts);
        }
    }

    public static void setImageLogo(Activity activity, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
    }

    /**
     * Result of the account / SUID input dialog.
     */
    public static void onLoginBack(Activity activity, Intent intent, String tag) {
        keepAppContext(activity);
        // A missing "state" extra reads as -2, which takes the failure branch.
        int state = intent.getIntExtra("state", -2);
        String msg = intent.getStringExtra("msg");
        LoginResult2 loginResult = Global.getInstance().getOurLoginResult();
        // 0 and 3 count as results to deliver. Without a stored login result only the message is
        // shown and no listener is notified.
        if ((state == 0 || state == 3) && loginResult == null) {
            Logger.d("onLoginBack " + tag + ": state " + state + " without a login result");
            showToast(activity, msg, Toast.LENGTH_SHORT);
        } else if (state == 0 || state == 3) {
            Global.getInstance().setLoginResult(loginResult);
            // State 3 (binding needed) is delivered but neither saved to the session nor counted
            // as a successful login.
            if (state == 0) {
                SessionUtils.saveLoginResult(activity, loginResult);
                DataAnalyzeUtils.loginCheckCallBack(activity, "1", tag, "0", "1", "success");
            }
            Global.getInstance().noticeLoginResult(state, msg);
            // Closing every dialog of the Activity also lets DialogNavigator finish an HgActivity
            // whose stack becomes empty.
            DialogNavigator.close(activity);
        } else {
            DataAnalyzeUtils.loginCheckCallBack(activity, "1", tag, "0", "0", msg);
            showToast(activity, msg, Toast.LENGTH_SHORT);
        }
    }

    public static void showToast(Context context, String msg, int duration) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * Finishes a tourist login from the login dialog: the result carries the server's reply under
     * "login_result".
     */
    public static void touristCheck(Activity activity, ThirdChannel channel, LoginResult result, OnLoginListener listener) {
        Object extra = result == null ? null : result.getExtra("login_result");
        if (!(extra instanceof LoginResult2)) {
            listener.onLoginFailed(channel, "no tourist login result");
            return;
        }
        LoginResult2 loginResult = (LoginResult2) extra;
        // Code 1 is the server's refusal. Global hears -2 with the server message, and the dialog
        // stays open.
        if (loginResult.getCode() == 1) {
            // The listener (the login dialog) shows the message and hides its loading view.
            Global.getInstance().noticeLoginResult(-2, loginResult.getMsg());
            listener.onLoginFailed(channel, loginResult.getMsg());
            return;
        }
        Global.getInstance().setLoginResult(loginResult);
        // A tourist account that must be bound is handed over with state 3 and the dialogs are
        // closed. The suid and session are not saved.
        if (loginResult.isNeedBindAccount()) {
            Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
            DialogNavigator.close(activity);
            return;
        }
        DataAnalyzeUtils.track(activity, "g_l_callcheck");
        // The suid is stored per game id, under the key ConfigUtil.getLoginSuid reads.
        ConfigUtil.saveLoginSuid(activity, Global.getInstance().getGameId(), loginResult.getSuid());
        // Set before saving, so the stored session records the tourist channel whatever type the
        // server's reply filled in.
        loginResult.setUserType(channel.getValueInt());
        SessionUtils.saveLoginResult(activity, loginResult);
        Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
        DataAnalyzeUtils.loginCheckCallBack(activity, "1", channel.getTag(), "0", "1", "success");
        DialogNavigator.close(activity);
    }

    /**
     * Finishes a third-party login from the login dialog. An email login already holds the
     * server's reply; the other channels are checked with the server by LoginManager.
     */
    public static void checkThirdData(Activity activity, ThirdChannel channel, LoginResult result, OnLoginListener listener) {
        if (channel != ThirdChannel.EMAIL_LOGIN) {
            // Other channels return here without calling the listener; LoginManager's server check
            // takes over.
            LoginManager.verifyThirdLogin(activity, channel, result);
            return;
        }
        Object extra = result == null ? null : result.getExtra("login_result");
        if (!(extra instanceof LoginResult2)) {
            listener.onLoginFailed(channel, "no email login result");
            return;
        }
        LoginResult2 loginResult = (LoginResult2) extra;
        Global.getInstance().setLoginResult(loginResult);
        // Same order as the tourist path: binding needed means state 3 and no saving. Unlike that
        // path, no suid is saved.
        if (loginResult.isNeedBindAccount()) {
            Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
            DialogNavigator.close(activity);
            return;
        }
        DataAnalyzeUtils.track(activity, "g_l_callcheck");
        SessionUtils.saveLoginResult(activity, loginResult);
        Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
        DataAnalyzeUtils.loginCheckCallBack(activity, "1", channel.getTag(), "0", "1", "success");
        DialogNavigator.close(activity);
    }

    public static GradientDrawable createRoundDrawable(Context context, String strokeColor, String fillColor, float radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Radius and stroke scale with screen density. At density 2.0, 8dp gives a 16px radius and
        // a stroke of round(2.0) = 2px. At 0.75 the stroke is still at least 1px.
        drawable.setCornerRadius(radiusDp * density);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
        // colours must be valid colour strings.
        drawable.setColor(Color.parseColor(fillColor));
        drawable.setStroke(Math.max(1, Math.round(density)), Color.parseColor(strokeColor));
        return drawable;
    }
}
