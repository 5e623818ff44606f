/*
 * Process-wide singleton that holds the SDK's state: configuration read from an assets JSON file,
 * the current and related login results, the login-type switches, and the listeners that report to
 * the game. init must run first. Until it succeeds, isInitialized stays false, getAccountUrl
 * returns an empty string, and getGameId and getLogoutUrl return null. Listener notifications go
 * through runOnUiThread, so callbacks always run on the main thread, inline when the caller is
 * already there. updateLoginResult carries the user type across a replacement, and
 * updateLoginUserCache persists the current result through SessionUtils.
 */
package com.ralsatec.global.global;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.constants.ConfigKeys;
import com.ralsatec.global.domain.LoginInfo;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.SessionUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 全局 SDK 的状态：配置、登录结果、登录方式开关与对上层的通知。
 */
public class Global {

    private static final String TAG = "hgsdk.Global";
    private static final String CONFIG_FILE = "ralsatec_config.json";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static Global instance;

    /**
     * Set by init, preferring the application context. updateLoginUserCache needs it and does
     * nothing while it is null.
     */
    private Context context;
    private boolean initialized;

    private String gameId;
    /**
     * Starts as an empty string rather than null, so callers can concatenate it before init
     * succeeds.
     */
    private String accountUrl = "";
    private String logoutUrl;

    /**
     * The current login. ServiceManager's heartbeat stops once this is null or its token is empty.
     */
    private LoginResult2 loginResult;
    private LoginResult2 ourLoginResult;
    private LoginResult unRegLoginResult;
    private String preToken;

    private OnResultListener loginResultListener;
    private Runnable onPreTokenListener;

    /** 用户在加载超时后点了关闭，登录框关闭时通知取消 */
    private boolean loginClosedByUser;

    private int bindState;
    private String bindMsg;
    private int bindType;

    private boolean showGp;
    private boolean showFb;
    private boolean showTwitter;
    private boolean showLine;
    private boolean showEmailLogin;
    private boolean showUname;
    private boolean showGameWith;
    private boolean showHmsLogin;
    private boolean showOPPOLogin;
    private boolean showAccount;
    private boolean showQk;
    private boolean showTouristButton;
    private boolean showHelpDialog;
    private boolean showMailBindCenter;

    private Global() {
    }

    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }

    /**
     * 从 assets 中的配置文件读取 game_id、account_url、logout_url
     */
    public void init(Context context) {
        // Falls back to the given context when no application context is returned.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        try {
            // Assets are opened from the given context, and the whole file is copied in 4 KB
            // chunks before it is parsed.
            InputStream in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closed in finally so that a read error does not leave the asset stream open.
                in.close();
            }
            JSONObject config = new JSONObject(out.toString("UTF-8"));
            // A missing key gives an empty string, so a parsed file without game_id still marks
            // Global as initialized.
            gameId = config.optString("game_id", "");
            String url = config.optString("account_url", "");
            // Appends a slash only when the URL is non-empty and lacks one: "api" becomes "api/",
            // "api/" stays as it is, and "" stays empty.
            accountUrl = url.isEmpty() || url.endsWith("/") ? url : url + "/";
            logoutUrl = config.optString("logout_url", "");
            // Set only after every key is read. Any exception above, such as a missing file or bad
            // JSON, is only logged and leaves this false.
            initialized = true;
        } catch (Exception e) {
            Log.e(TAG, "read " + CONFIG_FILE + " failed", e);
        }
    }

    /**
     * Package-private; GlobalState.isReady exposes it.
     */
    boolean isInitialized() {
        return initialized;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * 账号服务器地址，以 "/" 结尾；未初始化时为空串
     */
    public String getAccountUrl() {
        return accountUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public LoginResult2 getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(LoginResult2 loginResult) {
        this.loginResult = loginResult;
    }

    public LoginResult2 getOurLoginResult() {
        return ourLoginResult;
    }

    public void setOurLoginResult(LoginResult2 ourLoginResult) {
        this.ourLoginResult = ourLoginResult;
    }

    /**
     * 绑定后用新结果替换当前登录结果，保留原来的用户类型（登录方式不变）
     */
    public void updateLoginResult(LoginResult2 result, String extra) {
        // The copy is skipped when either side is null. A null result still replaces the current
        // one, which clears the login. Example: an old userType of 2 and a new result holding 0
        // leave the stored result with 2.
        if (result != null && loginResult != null) {
            result.setUserType(loginResult.getUserType());
        }
        Log.d(TAG, "updateLoginResult extra:" + extra);
        this.loginResult = result;
    }

    /**
     * 重新保存当前登录结果到本地会话
     */
    public void updateLoginUserCache() {
        // Does nothing before init or while there is no login result.
        if (loginResult != null && context != null) {
            SessionUtils.saveLoginResult(context, loginResult);
        }
    }

    public LoginResult getUnRegLoginResult() {
        return unRegLoginResult;
    }

    public void setUnRegLoginResult(LoginResult unRegLoginResult) {
        this.unRegLoginResult = unRegLoginResult;
    }

    public String getPreToken() {
        return preToken;
    }

    public void setPreToken(String preToken) {
        this.preToken = preToken;
    }

    public void setOnPreTokenListener(Runnable listener) {
        this.onPreTokenListener = listener;
    }

    public void noticeOnPreTokenListener() {
        // Read once into a local, so the null check and the run use the same listener even if
        // setOnPreTokenListener is called meanwhile.
        final Runnable listener = onPreTokenListener;
        if (listener != null) {
            runOnUiThread(listener);
        }
    }

    public void setLoginResultListener(OnResultListener listener) {
        this.loginResultListener = listener;
    }

    /**
     * 通知上层登录结果：0 成功，3 需要绑定，2 三方账号未注册，-1 取消，-2 失败
     */
    public void noticeLoginResult(int state, String msg) {
        Log.d(TAG, "noticeLoginResult state:" + state + " msg:" + msg);
        final OnResultListener listener = loginResultListener;
        // Without a listener, no Intent is built or posted and the result is only logged.
        if (listener == null) {
            return;
        }
        // The extras "state" and "msg" are the keys listeners read. msg may be null, as it is for
        // the cancel sent by noticeLoginDialogShow.
        final Intent data = new Intent();
        data.putExtra("state", state);
        data.putExtra("msg", msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(data);
            }
        });
    }

    /**
     * 记录绑定结果：0 成功，-1 取消，-2 失败；type 为绑定的渠道
     */
    public void saveBindResult(int state, String msg, int type) {
        this.bindState = state;
        this.bindMsg = msg;
        this.bindType = type;
        Log.d(TAG, "bind result state:" + bindState + " type:" + bindType + " msg:" + bindMsg);
    }

    /**
     * 登录框加载超时后被用户关闭
     */
    public void setIsLoginClose() {
        loginClosedByUser = true;
    }

    /**
     * 登录框显示/关闭。用户主动关闭的登录框在关闭时通知上层登录取消
     */
    public void noticeLoginDialogShow(boolean show) {
        // Showing the dialog clears any earlier close request. Only a setIsLoginClose made while
        // the dialog is up leads to a cancel report.
        if (show) {
            loginClosedByUser = false;
        } else if (loginClosedByUser) {
            // Cleared before notifying, so a second close reports nothing. The sequence
            // setIsLoginClose then noticeLoginDialogShow(false) sends state -1 with a null msg
            // exactly once.
            loginClosedByUser = false;
            noticeLoginResult(-1, null);
        }
    }

    /**
     * 重置密码后更新本地保存的邮箱密码
     */
    public void updateEmailPassWord(Context context, String email, String pwd) {
        // A null or empty email writes nothing and leaves the saved pair intact; otherwise the
        // password is written as given.
        if (TextUtils.isEmpty(email)) {
            return;
        }
        ConfigUtil.writeConfig2SharedPreferences(context, ConfigKeys.EMAIL, email);
        ConfigUtil.writeConfig2SharedPreferences(context, ConfigKeys.EMAIL_PASSWORD, pwd);
    }

    /**
     * 由 LoginTypeManager 写入服务器返回的登录方式开关
     */
    public void setLoginTypes(LoginInfo info) {
        // info must be non-null. Every switch is overwritten, so each becomes whatever the
        // LoginInfo object holds; before the first call all switches are false.
        showGp = info.showGp;
        showFb = info.showFb;
        showTwitter = info.showTwitter;
        showLine = info.showLine;
        showEmailLogin = info.showEmailLogin;
        showUname = info.showUname;
        showGameWith = info.showGameWith;
        showHmsLogin = info.showHmsLogin;
        showOPPOLogin = info.showOPPOLogin;
        showAccount = info.showAccount;
        showQk = info.showQk;
        showTouristButton = info.showTouristButton;
        showHelpDialog = info.showHelpDialog;
        showMailBindCenter = info.showMailBindCenter;
    }

    public boolean isShowGp() {
        return showGp;
    }

    public boolean isShowFb() {
        return showFb;
    }

    public boolean isShowTwitter() {
        return showTwitter;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public boolean isShowEmailLogin() {
        return showEmailLogin;
    }

    public boolean isShowUname() {
        return showUname;
    }

    public boolean isShowGameWith() {
        return showGameWith;
    }

    public boolean isShowHmsLogin() {
        return showHmsLogin;
    }

    public boolean isShowOPPOLogin() {
        return showOPPOLogin;
    }

    public boolean isShowAccount() {
        return showAccount;
    }

    public boolean isShowQk() {
        return showQk;
    }

    public boolean isShowTouristButton() {
        return showTouristButton;
    }

    public boolean isShowHelpDialog() {
        return showHelpDialog;
    }

    public boolean isShowMailBindCenter() {
        return showMailBindCenter;
    }

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs before this method returns. Otherwise it is posted
        // and runs later, so callers must not rely on it having run yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
