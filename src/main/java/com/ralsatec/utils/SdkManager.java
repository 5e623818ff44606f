/*
 * Keeps the SDK's process-wide state in one lazily created singleton and drives login. A login
 * call takes one of three paths: it reuses a pre-login that startPreLogin already finished, waits
 * up to PRE_LOGIN_WAIT_MS for one still running, or shows IndexDialog. Results come back to
 * handleLoginResult, which sends the account result held in Global to SdkHttpApi for checking
 * before the game's login or switch-account listener is told. Pre-login and login share
 * preLoginRunning, waitingActivity and the pre token in Global. The wait is resolved on the main
 * thread by whichever of preTokenListener or preLoginTimeout fires first.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.bean.SdkInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.status.LoginStatus;
import com.ralsatec.global.status.StatusManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.IndexDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.SessionUtils;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.listener.IKickListener;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.listener.ISwitchAccountListener;

/**
 * SDK运行状态：游戏Activity、当前用户、访问密钥、初始化状态、SdkInfo、踢下线标记等，
 * 并负责登录流程（登录界面或预登录结果 -> 服务端校验 -> 回调游戏）。
 */
public class SdkManager {

    private static final String TAG = "frameLib.SdkManager";

    private static final String PREFS_NAME = "ralsatec_sdk";

    /**
     * 预登录进行中时，登录最多等它这么久，之后显示登录界面
     */
    private static final long PRE_LOGIN_WAIT_MS = 5000;

    private volatile static SdkManager instance;

    private volatile Activity activity;
    private volatile Context context;
    private volatile Application application;
    private volatile String packageName;
    private volatile UserInfo userInfo;
    private volatile String accessKey = "";
    private volatile String accessKeyId = "";
    private volatile int initState;
    private volatile boolean initialized;
    private volatile int initErrorCode;
    private volatile String initErrorMsg;
    private volatile SdkInfo sdkInfo;
    private volatile boolean kicked;
    private volatile String webUrl;

    /**
     * 预登录（LoginManager.preGetToken）已发起且登录尚未取用它的结果
     */
    private volatile boolean preLoginRunning;
    /**
     * 发起登录的Activity，登录结果回来后用它校验或重试
     */
    private volatile Activity loginActivity;
    /**
     * 非空表示登录正在等待预登录结果（只在UI线程读写）
     */
    private Activity waitingActivity;

    /**
     * Bound to the main looper, so the wait timeout runs on the UI thread like the rest of the
     * waiting logic.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires PRE_LOGIN_WAIT_MS after login starts waiting and is removed if the token arrives
     * first. If it fires first, onPreLoginEnd shows the login screen unless a usable result has
     * already landed.
     */
    private final Runnable preLoginTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "pre login wait timeout");
            onPreLoginEnd();
        }
    };

    /**
     * Registered with Global only while login waits. The call may come from any thread, so it
     * reposts to the UI thread, where waitingActivity is kept.
     */
    private final Runnable preTokenListener = new Runnable() {
        @Override
        public void run() {
            UiDispatcher.runOnUi(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "pre token received");
                    onPreLoginEnd();
                }
            });
        }
    };

    private final OnResultListener loginResultListener = new OnResultListener() {
        @Override
        public void onResult(final Intent data) {
            // A null Intent or a missing "state" extra becomes -2 and is handled as a failure;
            // with no msg either, the game gets onFailed("").
            final int state = data != null ? data.getIntExtra("state", -2) : -2;
            final String msg = data != null ? data.getStringExtra("msg") : null;
            UiDispatcher.runOnUi(new Runnable() {
                @Override
                public void run() {
                    handleLoginResult(state, msg);
                }
            });
        }
    };

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    private SdkManager() {
    }

    /**
     * Keeps the application context when there is one, and falls back to the given context when
     * getApplicationContext returns null.
     */
    public void init(Context context) {
        Log.d(TAG, "init");
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void onApplicationInit(Application application) {
        Log.d(TAG, "onApplicationInit");
        this.application = application;
        // Fills context only when init has not, so init's context wins whichever call comes first.
        if (this.context == null) {
            this.context = application;
        }
    }

    /**
     * Falls back from the stored context to the Application, then to the current Activity's
     * application context. It returns null only when none of the three has been set.
     */
    public Context getContext() {
        if (context != null) {
            return context;
        }
        if (application != null) {
            return application;
        }
        Activity a = activity;
        return a != null ? a.getApplicationContext() : null;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Login state is just a non-null user; onTokenExpired and logout make it false by clearing the
     * user.
     */
    public boolean isLoggedIn() {
        return userInfo != null;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * @param initState 0 开始，1 成功，2 失败
     */
    public void setInitState(int initState) {
        this.initState = initState;
    }

    public int getInitState() {
        return initState;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setInitError(int code, String msg) {
        this.initErrorCode = code;
        this.initErrorMsg = msg;
        Log.d(TAG, "init error code:" + code + ",msg:" + msg);
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public void setKicked(boolean kicked) {
        this.kicked = kicked;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * 配置 init_cache 为 true 时允许使用初始化缓存
     */
    public boolean isInitCacheEnabled() {
        // Compared case-insensitively with "true", so "TRUE" enables it, while a missing value or
        // anything else disables it.
        return "true".equalsIgnoreCase(AppInitializer.getInstance().getValue("init_cache"));
    }

    /**
     * 配置 convert_url 为 true 时才转换域名
     */
    public boolean shouldConvertUrl() {
        return "true".equalsIgnoreCase(AppInitializer.getInstance().getValue("convert_url"));
    }

    /**
     * 读取 SDK 保存的字符串，没有时返回空串
     */
    public String getString(String key) {
        // With no context from getContext, or a null key, the empty string is returned without
        // touching preferences.
        Context c = getContext();
        if (c == null || key == null) {
            return "";
        }
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 服务端不认当前用户的token：清除用户，在UI线程通知踢下线监听（code 0），游戏随后重新登录
     */
    public void onTokenExpired() {
        // Without a user nothing is cleared and no listener is called.
        if (userInfo == null) {
            Log.d(TAG, "token expired but no user");
            return;
        }
        Log.d(TAG, "token expired");
        // With the user cleared, isSwitching is false, so the next login reports to the login
        // listener rather than the switch-account one.
        userInfo = null;
        kicked = false;
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                // 失效的token不再用于自动登录
                Global.getInstance().setPreToken(null);
                StatusManager.getInstance().setStatus(LoginStatus.IDLE);
                IKickListener listener = RalsaTec.getInstance().getKickListener();
                if (listener != null) {
                    listener.onKick(0, "token expired");
                }
            }
        });
    }

    /**
     * 初始化成功后，有上次登录的账号时提前获取登录结果
     */
    public void startPreLogin(Activity activity) {
        // No second pre-login starts while one is running or someone is already logged in.
        if (preLoginRunning || isLoggedIn()) {
            return;
        }
        if (!TextUtils.isEmpty(Global.getInstance().getPreToken())) {
            Log.d(TAG, "pre token exists");
            return;
        }
        AccountInfo last = SessionUtils.getCachedAccount(activity);
        // LoginManager.doLogin 只为游客和三方账号预登录，账号、UID 账号不等它
        if (last == null || ThirdChannel.create(last.loginType) == null) {
            Log.d(TAG, "no cached account to pre login");
            return;
        }
        Log.d(TAG, "start pre login");
        // Set before the request so login() knows to wait; onPreLoginEnd or completeFromPreLogin
        // clears it.
        preLoginRunning = true;
        LoginManager.preGetToken(activity);
    }

    /**
     * 登录：预登录已完成则直接用其结果，预登录进行中则最多等待5秒，否则显示登录界面。
     * 在UI线程调用。
     */
    public void login(Activity activity) {
        Log.d(TAG, "login");
        // A null Activity keeps the one from an earlier login call, and activityForLogin falls
        // back to the game Activity.
        if (activity != null) {
            loginActivity = activity;
        }
        // Re-registered on every call so that Global's next login result comes back to
        // handleLoginResult.
        Global.getInstance().setLoginResultListener(loginResultListener);
        // A repeat call during the wait only swaps in the newer Activity; the timeout and listener
        // from the first call stay in force.
        if (waitingActivity != null) {
            Log.d(TAG, "login already waiting for pre login");
            waitingActivity = activityForLogin();
            return;
        }
        // A token plus an uncancelled result means pre-login already finished, so the game gets
        // the result without any screen.
        if (isPreLoginFinished()) {
            StatusManager.getInstance().setStatus(LoginStatus.START_LOGIN);
            completeFromPreLogin();
            return;
        }
        if (preLoginRunning) {
            // START_LOGIN 要等到不再等待时才设置，否则预登录会丢弃自己的结果
            Log.d(TAG, "login wait for pre login");
            waitingActivity = activityForLogin();
            Global.getInstance().setOnPreTokenListener(preTokenListener);
            mainHandler.postDelayed(preLoginTimeout, PRE_LOGIN_WAIT_MS);
            // The token may have arrived before the listener above was set. Checking again ends
            // the wait now instead of at the timeout.
            if (isPreLoginFinished()) {
                onPreLoginEnd();
            }
            return;
        }
        StatusManager.getInstance().setStatus(LoginStatus.START_LOGIN);
        showLoginScreen(activityForLogin());
    }

    /**
     * 注销：清除用户及登录状态，回调 ILogoutListener
     */
    public void logout(Activity activity) {
        Log.d(TAG, "logout");
        // Runs on the calling thread and calls the logout listener directly, unlike the login
        // callbacks, which are posted to the UI thread.
        userInfo = null;
        kicked = false;
        Global.getInstance().setLoginResult(null);
        Global.getInstance().setPreToken(null);
        StatusManager.getInstance().setStatus(LoginStatus.IDLE);
        ILogoutListener listener = RalsaTec.getInstance().getLogoutListener();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * The Activity from the last login call wins, and the game Activity is the fallback; both may
     * be null.
     */
    private Activity activityForLogin() {
        Activity a = loginActivity;
        return a != null ? a : activity;
    }

    /**
     * Finished means a non-empty pre token and a login result that was not cancelled. A cancelled
     * result counts as unfinished, so login shows the screen instead.
     */
    private boolean isPreLoginFinished() {
        if (TextUtils.isEmpty(Global.getInstance().getPreToken())) {
            return false;
        }
        LoginResult2 result = Global.getInstance().getLoginResult();
        return result != null && !result.cancelled;
    }

    /**
     * Reached from the timeout, the token listener or the recheck in login. Clearing
     * waitingActivity first makes every later call return at the guard, so the wait resolves once.
     */
    private void onPreLoginEnd() {
        Activity a = waitingActivity;
        if (a == null) {
            return;
        }
        waitingActivity = null;
        mainHandler.removeCallbacks(preLoginTimeout);
        Global.getInstance().setOnPreTokenListener(null);
        preLoginRunning = false;
        StatusManager.getInstance().setStatus(LoginStatus.START_LOGIN);
        // If the timeout fired first, or the token came with a cancelled result, the player picks
        // a login on the screen.
        if (isPreLoginFinished()) {
            completeFromPreLogin();
        } else {
            showLoginScreen(a);
        }
    }

    /**
     * 用预登录得到的结果完成登录，预登录token只用一次
     */
    private void completeFromPreLogin() {
        Log.d(TAG, "login with pre token");
        preLoginRunning = false;
        Global.getInstance().setPreToken(null);
        // State 0 routes to verifyLogin, which reads the pre-login result held in Global.
        handleLoginResult(0, null);
    }

    private void showLoginScreen(Activity a) {
        // With no Activity the game gets a failure, "no activity", rather than nothing.
        if (a == null) {
            Log.e(TAG, "no activity to show login");
            notifyLoginFailed("no activity");
            return;
        }
        Log.d(TAG, "show login screen");
        DialogNavigator.showDialog(a, IndexDialog.class, DialogNavigator.newParams(), false);
    }

    /**
     * Global 的登录结果：0/3 成功，2 三方账号未注册，-1 取消，-2 失败
     */
    private void handleLoginResult(int state, String msg) {
        Log.d(TAG, "login result state:" + state);
        Activity a = activityForLogin();
        switch (state) {
            // States 0 and 3 both go on to the server check. State 2 hands the Activity to
            // LoginManager.retryUnRegLogin. An unknown state is only logged, so the game hears
            // nothing for it.
            case 0:
            case 3:
                verifyLogin(a);
                break;
            case 2:
                if (a == null) {
                    notifyLoginFailed("no activity");
                } else {
                    LoginManager.retryUnRegLogin(a);
                }
                break;
            case -1:
                notifyLoginCancel();
                break;
            case -2:
                notifyLoginFailed(msg == null ? "" : msg);
                break;
            default:
                Log.d(TAG, "login result state ignored:" + state + ",msg:" + msg);
                break;
        }
    }

    /**
     * 把账号服务的登录结果交给SDK服务端校验
     */
    private void verifyLogin(Activity a) {
        LoginResult2 result = Global.getInstance().getLoginResult();
        // No result, or an empty suid, fails at once before any request is made.
        if (result == null || TextUtils.isEmpty(result.getSuid())) {
            notifyLoginFailed("login result is empty");
            return;
        }
        // Read before the request because onSuccess sets the user; read afterwards, a first login
        // would already look like a switch.
        final boolean switching = isSwitching();
        // The suid fills both of UserInfo's first two fields and the access token the third. This
        // object is used instead when the server's success carries no user.
        final UserInfo base = new UserInfo(result.getSuid(), result.getSuid(), result.getAccessToken());
        Context c = a != null ? a : getContext();
        SdkHttpApi.getInstance().login(c, base, "login", new ILoginListener() {
            @Override
            public void onSuccess(UserInfo user) {
                final UserInfo u = user != null ? user : base;
                Log.d(TAG, "login verified uid:" + u.getUid());
                // 最后登录的账号：下次启动时预登录用它
                SessionUtils.saveLoginResult(c, result);
                // The user and status are set on the thread that runs onSuccess; only the game
                // callback below is posted to the UI thread.
                setUserInfo(u);
                kicked = false;
                StatusManager.getInstance().setStatus(LoginStatus.LOGGED_IN);
                UiDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (switching) {
                            ISwitchAccountListener listener = RalsaTec.getInstance().getSwitchAccountListener();
                            if (listener != null) {
                                listener.onSuccess(u);
                            }
                        } else {
                            ILoginListener listener = RalsaTec.getInstance().getLoginListener();
                            if (listener != null) {
                                listener.onSuccess(u);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                // Failure and cancel reuse the switching value from before the request, so they
                // reach the same listener a success would.
                Log.d(TAG, "login verify failed: " + error);
                notifyLoginFailed(error, switching);
            }

            @Override
            public void onCancel() {
                notifyLoginCancel(switching);
            }
        });
    }

    /**
     * 已有未被踢下线的用户时，新的登录算作切换账号
     */
    private boolean isSwitching() {
        // A kicked user's next login counts as a fresh login, so the game's login listener hears
        // about it rather than the switch-account one.
        return isLoggedIn() && !kicked;
    }

    /**
     * Decides switching now, for failures that happen before any request is made.
     */
    private void notifyLoginFailed(String error) {
        notifyLoginFailed(error, isSwitching());
    }

    /**
     * Posted to the UI thread; when the listener is missing, the result is dropped.
     */
    private void notifyLoginFailed(final String error, final boolean switching) {
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (switching) {
                    ISwitchAccountListener listener = RalsaTec.getInstance().getSwitchAccountListener();
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                } else {
                    ILoginListener listener = RalsaTec.getInstance().getLoginListener();
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                }
            }
        });
    }

    private void notifyLoginCancel() {
        notifyLoginCancel(isSwitching());
    }

    private void notifyLoginCancel(final boolean switching) {
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (switching) {
                    ISwitchAccountListener listener = RalsaTec.getInstance().getSwitchAccountListener();
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else {
                    ILoginListener listener = RalsaTec.getInstance().getLoginListener();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
    }
}
