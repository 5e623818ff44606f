/*
 * Sends the SDK's server requests and turns each JSON reply into state changes, dialogs or
 * listener callbacks. Most public methods first return early when CompatChecker reports the API
 * disabled. They then either queue a Runnable on TaskExecutor or call HttpRequester directly on
 * the caller's thread, and branch on the reply's "code": 0 is success, 1001 usually queues
 * refreshAccessKey, 1002 usually calls SdkManager.onTokenExpired, and other codes are logged or
 * reported. Init is the most involved path: a cached or bundled config may be applied first, then
 * a fresh reply is parsed by handleInitResponse into an SdkInfo kept in SdkManager, with listeners
 * gathered under initLock and dropped after each run. Package-private handlers at the end of the
 * class take a login or pay reply and route it by identity status to a dialog, a registered
 * listener or a repay.
 */
package com.ralsatec.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralsatec.RalsaTec;
import com.ralsatec.analyze.Analytics;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.SdkInfo;
import com.ralsatec.bean.SwitchInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.browser.WebInfoParser;
import com.ralsatec.common.PluginNode;
import com.ralsatec.common.PluginUtils;
import com.ralsatec.compat.CompatChecker;
import com.ralsatec.dialog.TipsDialog;
import com.ralsatec.dialog.TouristTipDialog;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IGetWebInfo;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.listener.ISdkListener;
import com.ralsatec.listener.ISinglePayListener;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.AssetsUtils;
import com.ralsatec.utils.CredentialStore;
import com.ralsatec.utils.InitCache;
import com.ralsatec.utils.LoadingTracker;
import com.ralsatec.utils.OrderReportStore;
import com.ralsatec.utils.ResUtils;
import com.ralsatec.utils.RoleEventReporter;
import com.ralsatec.utils.SdkFlags;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.SwitchLoginHolder;
import com.ralsatec.utils.TaskExecutor;
import com.ralsatec.utils.UiDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance: listeners, initRunning and initLock are shared by every init call, and
 * one HttpRequester serves all requests.
 */
public class SdkHttpApi {

    /**
     * Compared with the reply's "idStat"; STATUS_IDLE is also the default when "idStat" is
     * missing, so such a reply is handled as status 0 and needs no identity step.
     */
    private static final int STATUS_IDLE = 0;
    /**
     * Used only as the default "idStat" handed to TouristTipDialog in reportRoleOnline.
     */
    private static final int STATUS_PENDING = 1;
    /**
     * Makes handleLoginResponse look at "touristStat" before falling back to handleIdentifyLogin.
     */
    private static final int STATUS_TOURIST = 2;
    /**
     * Replies are read with optInt("code", -9999), so a reply without "code" never equals this and
     * goes to a failure branch.
     */
    private static final int CODE_SUCCESS = 0;

    /**
     * 刷新key
     */
    private static final int CODE_REFRESH_KEY = 1001;

    /**
     * token失效
     */
    private static final int CODE_TOKEN_EXPIRED = 1002;
    /**
     * Only reportRoleOnline uses this, and it treats it exactly like CODE_SUCCESS.
     */
    private static final int CODE_REMAINING_TIME = 1003;

    /**
     * 踢下线
     */
    private static final int CODE_KICKED = 1004;

    /**
     * Only reportRoleOnline handles this, showing the reply's "msg" in a TipsDialog while
     * SdkFlags.noticePromptShown is still false.
     */
    private static final int CODE_NOTICE_PROMPT = 1005;

    private static String TAG = "frameLib.hpa";
    /**
     * volatile so the unlocked read in getInstance sees a fully constructed object published by
     * another thread.
     */
    private static volatile SdkHttpApi instance;
    private JSONObject cachedInitJson;
    /**
     * Package-private; every request in this class goes through this one HttpRequester.
     */
    HttpRequester httpClient;
    /**
     * Listeners of the init run in progress: init adds to it and the run clears it. A
     * CopyOnWriteArrayList lets handleInitResponse iterate a snapshot while another thread adds,
     * without ConcurrentModificationException.
     */
    private List<ISdkListener> listeners;
    /**
     * True from the moment an init call starts a network run until that run's finally block resets
     * it.
     */
    private AtomicBoolean initRunning;
    /**
     * Orders listener registration in init against the reply handling and cleanup of a running
     * init; see the comments inside init.
     */
    private final ReentrantLock initLock = new ReentrantLock();

    /**
     * Private, so instances only come from getInstance.
     */
    private SdkHttpApi() {
        httpClient = new HttpRequester();
        this.listeners = new CopyOnWriteArrayList<>();
        this.initRunning = new AtomicBoolean(false);
    }

    /**
     * Builds "code:<code>,msg:<msg>" and logs it; for example code 7 with msg "x" gives
     * "code:7,msg:x".
     */
    String formatServerError(HttpResponse httpResponse) {
        String msg = "code:" + httpResponse.code + ",msg:" + httpResponse.msg;
        Log.d(TAG, "server error: " + msg);
        return msg;
    }


    /**
     * Runs on the caller's thread; checkTestAccountAsync is what moves it onto TaskExecutor.
     * Outcomes: "test" true gives onSuccess(1, ""), false gives onFailed(200, ...), and no reply,
     * a failed reply or any exception gives onFailed(404, ...).
     */
    private void checkTestAccount(Context context, String account, final ICommonListener listener) {
        try {
            HttpResponse httpResponse = httpClient.requestTestAccount(context, account);
            if (httpResponse != null && httpResponse.isSuccess()) {
                JSONObject returnData = httpResponse.getJson();
                // getBoolean throws JSONException when "test" is absent or not a boolean, which
                // the catch turns into the same 404 failure as a network error.
                boolean isTest = returnData.getBoolean("test");
                if (isTest) {
                    listener.onSuccess(1, "");
                } else {
                    listener.onFailed(200, "该账号非测试账号");
                }
            } else {
                listener.onFailed(404, "网络错误，请稍后重试");
            }
        } catch (Exception e) {
            listener.onFailed(404, "网络错误，请稍后重试");
        }

    }

    /**
     * Accepts a null response and logs that case instead of an HTTP code.
     */
    String formatNetworkError(HttpResponse httpResponse) {
        String msg;
        if (httpResponse != null) {
            msg = "network error. code:" + httpResponse.getHttpCode();
        } else {
            msg = "network error, httpResponse is null";
        }
        Log.d(TAG, msg);
        return msg;
    }

    /**
     * Puts the exception message after a fixed header and logs it; a null message appears as the
     * text "null" through string concatenation.
     */
    String formatExceptionMessage(Exception e) {
        String msg = "msg: exception error \n" + " details:" + e.getMessage();
        Log.d(TAG, "exception error: " + msg);
        return msg;
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each building an instance.
     */
    public static SdkHttpApi getInstance() {
        if (instance == null) {
            synchronized (SdkHttpApi.class) {
                if (instance == null) {
                    instance = new SdkHttpApi();
                }
            }
        }
        return instance;
    }

    /**
     * 通过参数请求
     *
     * @param context      上下文
     * @param params       参数
     * @param commListener 回调
     */
    public void requestWithParams(final Context context, final HashMap<String, Object> params, final ICommonListener commListener) {
        // All work runs inside the TaskExecutor task. Only the success callback is posted through
        // UiDispatcher.runOnUi; every onFailed is called directly from the task. A null listener
        // skips callbacks, but the request is still made.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestWithParams(context, params);
                    // No reply or an unsuccessful HTTP result is reported as -100 "none res"
                    // before the body is looked at.
                    if (hr == null || !hr.isSuccess()) {
                        if (commListener != null) {
                            commListener.onFailed(-100, "none res");
                        }
                        return;
                    }
                    JSONObject json = hr.getJson();
                    if (json == null) {
                        if (commListener != null) {
                            commListener.onFailed(-100, "none obj");
                        }
                        return;
                    }
                    // A missing "code" becomes -9999 and is passed to onFailed with that value;
                    // optString gives "" when "msg" is absent.
                    final int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        UiDispatcher.runOnUi(() -> {
                            if (commListener != null) {
                                // The whole reply JSON is handed over as a string, not just one
                                // data field.
                                commListener.onSuccess(code, json.toString());
                            }
                        });

                        return;
                    }
                    String msg = json.optString("msg");
                    if (commListener != null) {
                        commListener.onFailed(code, msg);
                    }
                } catch (final Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                    if (commListener != null) {
                        commListener.onFailed(-100, "except:" + e.getMessage());
                    }
                }
            }
        });


    }

    /**
     * 获取web链接信息
     *
     * @param context            上下文
     * @param link               链接
     * @param getWebInfoListener 回调
     */
    public void fetchWebInfo(final Context context, final String link, final IGetWebInfo getWebInfoListener) {
        // Same shape as requestWithParams, but every callback, success included, is called from
        // the task itself, and on success the reply goes through WebInfoParser.parse first.
        Log.d(TAG, "wb:" + link);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestWebInfo(context, link);
                    // Failures before the body is parsed are reported as -100 with "none res" or
                    // "none obj".
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do wb but none res");
                        if (getWebInfoListener != null) {
                            getWebInfoListener.onFailed(-100, "none res");
                        }
                        return;
                    }
                    JSONObject json = hr.getJson();
                    if (json == null) {
                        if (getWebInfoListener != null) {
                            getWebInfoListener.onFailed(-100, "none obj");
                        }
                        return;
                    }
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "wb success:" + json.toString());
                        if (getWebInfoListener != null) {
                            getWebInfoListener.onSuccess(WebInfoParser.parse(json));
                        }
                        return;
                    }
                    String msg = json.optString("msg");
                    // The server's code and msg are passed through unchanged; code 5 gives
                    // onFailed(5, msg).
                    Log.d(TAG, "wb failed code:" + code + ",msg:" + msg);
                    if (getWebInfoListener != null) {
                        getWebInfoListener.onFailed(code, msg);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                    if (getWebInfoListener != null) {
                        getWebInfoListener.onFailed(-100, "except:" + e.getMessage());
                    }
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 获取实名化状态
     *
     * @param context        上下文
     * @param commonListener 回调监听
     */
    public void queryIdentifyStatus(final Context context, final String userId, final String token, final ICommonListener commonListener) {
        Log.d(TAG, "idfs");
        // With the API disabled, the listener fails at once on the caller's thread with -1 and no
        // task is queued.
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of idfs not support.");
            if (commonListener != null) {
                commonListener.onFailed(-1, "the api of idfs not support.");
            }
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestIdentifyStatus(context, userId, token);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do idfs but error:" + hr.getHttpCode());
                        return;
                    }
                    JSONObject json = hr.getJson();
                    if (json != null) {
                        int code = json.optInt("code", -9999);
                        if (code == CODE_SUCCESS) {
                            final String msg = json.optString("msg");
                            // 如果msg有内容则提示
                            if (!TextUtils.isEmpty(msg)) {
                                UiDispatcher.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SdkManager.getInstance().getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            if (commonListener != null) {
                                commonListener.onSuccess(code, msg);
                            }
                        } else if (code == CODE_REFRESH_KEY) {
                            // For 1001 and 1002 the listener gets no callback; the task only
                            // queues a key refresh or reports token expiry.
                            Log.d(TAG, "idfs aki");
                            // refreshAccessKey queues its own task; this request is not retried.
                            refreshAccessKey(context);
                        } else if (code == CODE_TOKEN_EXPIRED) {
                            Log.d(TAG, "idfs ate");
                            SdkManager.getInstance().onTokenExpired();
                        } else {
                            // Other codes go to onFailed with the server's code and msg.
                            String msg = json.optString("msg");
                            Log.d(TAG, "idfs failed code:" + code + ",msg:" + msg);
                            if (commonListener != null) {
                                commonListener.onFailed(code, msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }


    /**
     * 初始化
     *
     * @param context          上下文
     * @param sdkEventListener 回调监听
     */
    public void init(final Context context, final ISdkListener sdkEventListener) {
        // The steps up to the running check happen on the caller's thread; the network request
        // itself happens later inside the queued task.
        try {
            Log.d(TAG, "i");
            // Logged on every call, including calls that only join a run already in progress.
            Analytics.trackEvent(context, "u_init_start_out", "");
            // Init state: 0 while pending, 1 once a successful config is applied (by
            // handleInitResponse or the disabled path), 2 when notifyInitError records a failure.
            SdkManager.getInstance().setInitState(0);

            // With the API disabled, init finishes synchronously: an SdkInfo with notice and
            // update types -1 (the value handleInitResponse also uses when those blocks are
            // missing) is stored, state becomes 1, and the listener is told directly without
            // touching listeners or initRunning.
            if (CompatChecker.getInstance().isApiDisabled()) {
                Log.i(TAG, "the api of i not support.");
                Analytics.trackEvent(context, "u_init_start", "");
                Analytics.trackEvent(context, "u_init_end", "");
                SdkInfo sdkInfo = new SdkInfo();
                sdkInfo.setNoticeType(-1);
                sdkInfo.setUpdateType(-1);
                SdkManager.getInstance().setInitialized(true);
                SdkManager.getInstance().setSdkInfo(sdkInfo);
                SdkManager.getInstance().setInitState(1);
                if (sdkEventListener != null) {
                    sdkEventListener.onSuccess(sdkInfo);
                }
                return;
            }
            // Registering before the running check lets a concurrent caller's listener be notified
            // by the run already in progress. A null listener, as from autoInit, adds nothing.
            // The lock keeps this step out of the time a run handles its reply and ends: a caller
            // either joins before the listeners are told, or starts the next run.
            initLock.lock();
            try {
                if (sdkEventListener != null) {
                    this.listeners.add(sdkEventListener);
                }
                // getAndSet returns the old value, so only the first caller of a run starts it.
                // Example: calls A and B arrive close together; A reads false and continues, B
                // reads true and returns, and B's listener, already added, is told by A's run.
                if (initRunning.getAndSet(true)) {
                    return;
                }
            } finally {
                initLock.unlock();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        //是否有缓存文件
        final boolean canCached = AppInitializer.getInstance().hasInitFile(context)
                || SdkManager.getInstance().isInitCacheEnabled();
        Runnable task = new Runnable() {

            @Override
            public void run() {

                try {
                    // Runs inside the TaskExecutor task; the analytics events bracket the request.
                    Analytics.trackEvent(context, "u_init_start", "");
                    Log.d(TAG, "sdk init start sync");
                    // The request is made before the lock is taken, so other init callers are not
                    // held for the network time.
                    HttpResponse hr = httpClient.requestInit(context);
                    // Held from here until finally, so no caller can register a listener between
                    // the listener loop in handleInitResponse and the clear below.
                    initLock.lock();
                    if (hr != null && hr.isSuccess()) {
                        Analytics.trackEvent(context, "u_init_end", "");
                        JSONObject json = hr.getJson();
                        Log.d(TAG, "sdk init sync get response");
                        // handleInitResponse always runs because it is the left operand; the reply
                        // is saved only when it returned true (code 0) and caching applies, so a
                        // failure reply never overwrites a saved config.
                        if (handleInitResponse(context, json, false) && canCached) {
                            Log.d(TAG, "sdk init write to cache");
                            InitCache.getInstance().save(context, json.toString());
                        } else {
                            Log.d(TAG, "sdk init not write to cache");
                        }
                    } else {
                        Log.e(TAG, "do i but error:" + hr.getHttpCode());
                        // This branch records the HTTP code in analytics; it does not change the
                        // init state.
                        Analytics.trackEvent(context, "u_init_end_fail",
                                String.valueOf(hr.getHttpCode()));
                    }
                } catch (Exception e) {
                    // Marks init as failed through notifyInitError, which keeps state 1 if a
                    // cached config was already applied.
                    notifyInitError(-35749, e.getMessage());
                    ErrorUtils.printExceptionInfo(e);
                } finally {
                    LoadingTracker.getInstance().hideLoading();
                    // Listeners are dropped after every network run, whatever the result, so each
                    // listener gets callbacks from one run only. The list is cleared before the
                    // flag is reset, so a caller that starts the next run is not cleared by this
                    // one. The lock, taken once the request returned (or here, when it threw),
                    // holds off new callers until both are done.
                    if (!initLock.isHeldByCurrentThread()) {
                        initLock.lock();
                    }
                    listeners.clear();
                    initRunning.compareAndSet(true, false);
                    initLock.unlock();
                }
            }
        };

        // The cached config is applied synchronously on the caller's thread before the task is
        // queued, through handleInitResponse with isOffline true, so registered listeners can be
        // told twice: once from the cache and once from the network reply. A caller that joined a
        // running init returned earlier and does not get here.
        if (canCached) {
            Log.d(TAG, "sdk has init file");
            try {
                String msgCache = InitCache.getInstance().load(context);
                // Lookup order is the saved cache, then the config bundled in assets; a bundled
                // config is saved into the cache before it is applied, so the next load finds it
                // there.
                if (TextUtils.isEmpty(msgCache)) {
                    Log.d(TAG, "sdk not has init data cache");
                    msgCache = AssetsUtils.readInitConfig(context);
                    if (TextUtils.isEmpty(msgCache)) {
                        Log.d(TAG, "sdk not has init assets file cache");
                    } else {
                        Log.d(TAG, "sdk has init assets file cache");
                        InitCache.getInstance().save(context, msgCache);
                        JSONObject json = new JSONObject(msgCache);
                        handleInitResponse(context, json, true);
                    }
                } else {
                    Log.d(TAG, "sdk has init data cache");
                    JSONObject json = new JSONObject(msgCache);
                    handleInitResponse(context, json, true);
                }
            } catch (Throwable e) {
                Log.d(TAG, "sdk init cache exception :" + e.toString());
            }
        }
        // Queued whether or not a stored config was found.
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 检查kc状态
     *
     * @param context      上下文
     * @param activeStatus 状态值，"1" 表示开启
     */
    public void checkKcStatus(final Context context, final String activeStatus) {
        // The result ends up in SdkFlags.ignoreKick, which reportRoleOnline reads when the server
        // returns 1004.
        Log.d(TAG, "kc value:" + activeStatus);
        // With the API disabled, the flag is cleared at once and no request is made.
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of kc not support.");
            SdkFlags.ignoreKick = false;
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestKcStatus(context, activeStatus);
                    // The flag is written at the end of every path that reaches it: true only for
                    // code 0 with activeStatus "1" after trim, so " 1" counts; false for 1001,
                    // 1002, other codes and HTTP failure. A missing body, or code 0 with any other
                    // activeStatus, returns early and leaves the flag as it was.
                    boolean status = false;
                    if (hr != null && hr.isSuccess()) {
                        JSONObject json = hr.getJson();
                        if (json == null) {
                            return;
                        }
                        int code = json.optInt("code", -9999);
                        if (code == CODE_SUCCESS) {
                            if (!activeStatus.trim().equals("1")) {
                                return;
                            }
                            status = true;
                        } else if (code == CODE_REFRESH_KEY) {
                            Log.d(TAG, "kc aki");
                            // The key refresh is queued while status stays false, so the flag is
                            // cleared for now.
                            refreshAccessKey(context);
                        } else if (code == CODE_TOKEN_EXPIRED) {
                            Log.d(TAG, "kc ate");
                            SdkManager.getInstance().onTokenExpired();
                        } else {
                            String msg = json.optString("msg");
                            Log.d(TAG, "kc failed code:" + code + ",msg:" + msg);
                        }
                    } else {
                        Log.e(TAG, "do kc but error:" + hr.getHttpCode());
                    }
                    SdkFlags.ignoreKick = status;
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 登录
     *
     * @param context       上下文
     * @param userInfo      用户信息
     * @param loginListener 登录监听
     */
    public void login(Context context, UserInfo userInfo, String loginAction, ILoginListener loginListener) {
        // Loading is shown on the caller's thread before the LoginTask is queued; LoginTask gets
        // this instance and takes loginAction as its last argument.
        Log.d(TAG, "l");
        Runnable task = new LoginTask(this, context, userInfo, loginListener, loginAction);
        LoadingTracker.getInstance().showLoading(context);
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * nps 上报
     *
     * @param context 上下文
     */
    public void reportGameStatus(final Context context, final String name,
                                 final String token, final String role_id) {
        // Loading is shown before the task is queued and hidden in its finally, so every path
        // inside the task, early returns included, hides it; the disabled path returns before
        // showing it.
        Log.d(TAG, "nps");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of nps not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // An empty name skips the request and only logs.
                    if (!TextUtils.isEmpty(name)) {
                        HttpResponse hr = httpClient.requestGameStatus(context, name, role_id);
                        if (hr == null || !hr.isSuccess()) {
                            Log.e(TAG, "do nps but error:" + hr.getHttpCode());
                            return;
                        }

                        JSONObject json = hr.getJson();
                        int code = json.optInt("code", -9999);
                        if (code == CODE_SUCCESS) {
                            Log.d(TAG, "nps success");
                            // Only code 0 marks the name as reported in OrderReportStore; every
                            // other outcome leaves it unmarked.
                            OrderReportStore.getInstance().markReported(name);
                        } else if (code == CODE_REFRESH_KEY) {
                            Log.d(TAG, "nps rak");
                            refreshAccessKey(context);
                        } else if (code == CODE_TOKEN_EXPIRED) {
                            Log.d(TAG, "nps ate");
                            SdkManager.getInstance().onTokenExpired();
                        } else {
                            String msg = json.optString("msg");
                            Log.d(TAG, "nps failed code:" + code + ",msg:" + msg);
                        }
                    } else {
                        Log.e(TAG, "nps soid is empty");
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                } finally {
                    LoadingTracker.getInstance().hideLoading();
                }
            }
        };

        LoadingTracker.getInstance().showLoading(context);
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 支付
     *
     * @param context           上下文
     * @param orderInfo         订单信息
     * @param roleInfo          角色信息
     * @param orderInfoListener 支付回调监听
     */
    public void pay(Context context, OrderInfo orderInfo, RoleInfo roleInfo, String token, IPayListener orderInfoListener) {
        // Unlike repay, no CompatChecker check is made here; the PayTask is built with this
        // instance and queued after loading is shown.
        Log.d(TAG, "p");
        PayTask payTask = new PayTask(this, orderInfoListener, context, orderInfo, roleInfo, token);
        LoadingTracker.getInstance().showLoading(context);
        TaskExecutor.getInstance().execute(payTask);
    }

    /**
     * 自动初始化
     *
     * @param context 上下文
     */
    public void autoInit(final Context context) {
        // Calls init with a null listener, so it starts or joins a run without registering
        // anything; getInstance() returns this same singleton.
        if (!CompatChecker.getInstance().isAutoInitDisabled(context)) {
            getInstance().init(context, null);
        }
    }

    /**
     * 刷新用户Key
     *
     * @param context 上下文
     */
    public void refreshAccessKey(final Context context) {
        // With the API disabled, nothing is cleared or requested.
        Log.d(TAG, "rak");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rak not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // Key and key id are blanked before the request, so until a code 0 reply
                    // arrives SdkManager holds empty values; a failed reply or an exception leaves
                    // them empty.
                    SdkManager.getInstance().setAccessKey("");
                    SdkManager.getInstance().setAccessKeyId("");
                    HttpResponse hr = httpClient.requestAccessKey(context);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do rak but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "rak success");
                        // optString yields "" for a missing "ak" or "aki", so a success reply
                        // without them also leaves empty values, unlike handleInitResponse, which
                        // skips empty ones.
                        SdkManager.getInstance().setAccessKey(json.optString("ak"));
                        SdkManager.getInstance().setAccessKeyId(json.optString("aki"));
                    } else {
                        String msg = json.optString("msg");
                        Log.e(TAG, "rak failed:" + msg);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 补单接口
     *
     * @param context           上下文
     * @param orderInfo         订单信息
     * @param roleInfo          角色信息
     * @param orderInfoListener 回调监听
     */
    public void repay(Context context, OrderInfo orderInfo, RoleInfo roleInfo, String token, IPayListener orderInfoListener) {
        // orderInfo is read before any check, so it must not be null.
        Log.d(TAG, "rp gId:" + orderInfo.getGoodsId());
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rp not support.");
            if (orderInfoListener != null) {
                // With the API disabled, the listener fails at once with the order's cp order id
                // and no loading is shown.
                orderInfoListener.onFailed(orderInfo.getCpOrderId(), "the api of rp not support.");
            }
            return;
        }
        // Also reached from handleIdentifyPay once the identify dialog reports success.
        RepayTask repayTask = new RepayTask(this, context, orderInfo, roleInfo, token, orderInfoListener);
        LoadingTracker.getInstance().showLoading(context);
        TaskExecutor.getInstance().execute(repayTask);
    }

    /**
     * 上报创建角色
     *
     * @param context 上下文
     */
    public void reportCreateRole(final Context context, final String name, final String token) {
        // No listener is involved; the outcome only reaches logs, a key refresh or token expiry.
        Log.d(TAG, "rc");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rc not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestCreateRole(context, name, token);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do rc but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    // A reply without "code" gives -9999 and is logged as a failure.
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "rc success");
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "rc rak");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "rc ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        Log.d(TAG, "rc failed code:" + code);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * re 上报
     *
     * @param context 上下文
     */
    public void reportRecord(final Context context, final String name) {
        // Same handling as reportCreateRole, sending only name.
        Log.d(TAG, "re");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of re not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestRecord(context, name);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do re but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "re success");
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "re rak");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "re ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        Log.d(TAG, "re failed code:" + code);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * rlem 上报
     *
     * @param context 上下文
     * @param value   值
     */
    public void reportLevelEvent(final Context context, final String value) {
        // Same code handling as reportRecord; an exception also logs a fixed line before the stack
        // trace.
        Log.d(TAG, "rlem");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rlem not support.");
            return;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestLevelEvent(context, value);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do rlem but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "rlem success");
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "rlem rak");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "rlem ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        Log.d(TAG, "rlem failed code:" + code);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "rlem...exception");
                    ErrorUtils.printExceptionInfo(e);
                }

            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * rnfs 上报
     *
     * @param context 上下文
     * @param value   值
     */
    public void reportFileStatus(final Context context, final String value) {
        // Same handling as reportLevelEvent, with the exception line logged at error level.
        Log.d(TAG, "rnfs");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rnfs not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestFileStatus(context, value);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do rnfs but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "rnfs success");
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "rnfs rak");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "rnfs ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        Log.d(TAG, "rnfs failed code:" + code);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "rnfs...exception");
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 上报角色在线状态
     *
     * @param context  上下文
     * @param roleInfo 角色信息
     */
    public void reportRoleOnline(final Context context, final RoleInfo roleInfo) {
        // Handles the richest reply of the reports: tourist time alerts, identity status,
        // kick-offline and one-time notices are all decided from one JSON reply.
        Log.d(TAG, "rom");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rom not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // The user's uid, username and token are read when the task runs, not when it
                    // is queued; with no user, the task ends without a request.
                    UserInfo userInfo = SdkManager.getInstance().getUserInfo();
                    if (userInfo == null) {
                        Log.e(TAG, "用户未登录");
                        return;
                    }
                    HttpResponse hr = httpClient.requestRoleOnline(context, userInfo.getUid(), userInfo.getUsername(), userInfo.getToken(), roleInfo);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do rom but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    // 1003 is handled the same as 0.
                    if (code == CODE_SUCCESS || code == CODE_REMAINING_TIME) {
                        int tourists = json.optInt("tourists", -9999);
                        int touristsAlert = json.optInt("touristsAlert", -9999);
                        // A missing "remainingTime" reads as 0, which is under 10. Example:
                        // tourists 1, touristsAlert 1 and remainingTime 9 show the dialog, while
                        // remainingTime 10 does not. The flag is set on the task before the dialog
                        // is posted, so later replies skip it.
                        if (tourists == 1 && touristsAlert == 1 && json.optInt("remainingTime") < 10 && !SdkFlags.touristAlertShown) {
                            SdkFlags.touristAlertShown = true;
                            UiDispatcher.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog gets the reply's "idStat", or STATUS_PENDING when
                                    // it is absent.
                                    new TouristTipDialog(SdkManager.getInstance().getActivity(), json.optInt("idStat", STATUS_PENDING)).display();
                                }
                            });
                        }
                        // Any non-zero idStat leads to identity handling; 0 or absent skips it.
                        int is = json.optInt("idStat", STATUS_IDLE);
                        Log.d(TAG, "rom is:" + is);
                        if (is != STATUS_IDLE) {
                            int cis = json.optInt("cIdStat", 0);
                            Log.d(TAG, "rom cis:" + cis);
                            // With "cIdStat" 1, the registered identify-online listener, if any,
                            // gets the status and message; otherwise a dialog is shown unless
                            // SdkFlags.identifyDialogDisabled is set, and its callbacks only log.
                            if (cis == 1) {
                                String isMsg = json.optString("idStatMsg", "");
                                Log.d(TAG, "rom isMsg:" + isMsg);
                                if (RalsaTec.getInstance().
                                        getIdentifyOnlineListener() != null) {
                                    RalsaTec.getInstance().
                                            getIdentifyOnlineListener().onResult(is, isMsg);
                                }
                            } else if (!SdkFlags.identifyDialogDisabled) {
                                UiDispatcher.showIdentifyDialog(is, new ICommonListener() {
                                    @Override
                                    public void onFailed(int code, String msg) {
                                        Log.d(TAG, "rom id status failed code:" + code + ",msg:" + msg);
                                    }

                                    @Override
                                    public void onSuccess(int code, String msg) {
                                        Log.d(TAG, "rom id status success");
                                    }
                                });
                            }
                        }
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "rom rak");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "rom ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else if (code == CODE_KICKED) {
                        Log.d(TAG, "rom nk");
                        // When checkKcStatus has set ignoreKick, a kick reply does nothing, not
                        // even setKicked.
                        if (SdkFlags.ignoreKick) {
                            return;
                        }
                        Log.d(TAG, "rom nk...if");
                        SdkManager.getInstance().setKicked(true);
                        // juvenilesOffline chooses the reaction: 0 or absent tells the offline and
                        // kick listeners with code 0; 1 shows a dialog whose confirm logs out; 2
                        // shows one whose confirm exits; any other value only marks the kick.
                        int juvenilesOffline = json.optInt("juvenilesOffline", 0);

                        if (juvenilesOffline == 0) {
                            String msg = json.optString("msg");
                            if (RalsaTec.getInstance().getChannelAccountOffLineListener() != null) {
                                RalsaTec.getInstance().getChannelAccountOffLineListener().onKick(0, msg);
                            }
                            if (RalsaTec.getInstance().getKickListener() != null) {
                                RalsaTec.getInstance().getKickListener().onKick(0, msg);
                            }
                        } else if (juvenilesOffline == 1) {//重新登录

                            UiDispatcher.showOfflineDialog(context, ResUtils.getString(context, "hu_text_sure"), new ICommonListener() {
                                @Override
                                public void onFailed(int code, String msg) {

                                }

                                @Override
                                public void onSuccess(int code, String msg) {
                                    RalsaTec.getInstance().logout(SdkManager.getInstance().getActivity());
                                }
                            });
                        } else if (juvenilesOffline == 2) {//退出游戏
                            UiDispatcher.showOfflineDialog(context, ResUtils.getString(context, "hu_text_exit"), new ICommonListener() {
                                @Override
                                public void onFailed(int code, String msg) {

                                }

                                @Override
                                public void onSuccess(int code, String msg) {
                                    SdkManager.getInstance().getActivity().finish();
                                    // System.exit(0) ends the process right after the activity is
                                    // asked to finish.
                                    System.exit(0);
                                }
                            });
                        }

                    } else if (code == CODE_NOTICE_PROMPT && !SdkFlags.noticePromptShown) {
                        // Reached only while noticePromptShown is false; after it is set, a 1005
                        // reply falls through to the last branch and is logged as a failure.
                        Log.d(TAG, "rom np");
                        final String msg = json.optString("msg");
                        // An empty msg shows nothing and leaves the flag false, so a later 1005
                        // reply can still show one.
                        if (!TextUtils.isEmpty(msg)) {
                            UiDispatcher.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    new TipsDialog(context)
                                            .setTitleText(ResUtils.getString(context, "hu_text_kind_tips"))
                                            .setMessageText(msg)
                                            .setConfirmButton(ResUtils.getString(context, "hu_text_sure"), null).show();
                                    // The flag is set on the UI thread after show() is called.
                                    SdkFlags.noticePromptShown = true;
                                }
                            });

                        }
                    } else {
                        String msg = json.optString("msg");
                        Log.d(TAG, "rom failed code:" + code + ",msg:" + msg);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 上报闪屏结束
     *
     * @param context 上下文
     */
    public void reportSplashEnd(Context context) {
        // With the API disabled, even the analytics event is skipped.
        Log.d(TAG, "rsee");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rsee is not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // The analytics event is sent before the request, so it is recorded even when
                    // the request fails.
                    Analytics.trackSimpleEvent(context, "u_splash_end");
                    HttpResponse hr = httpClient.requestSplashEnd(context);
                    if (hr == null || !hr.isSuccess()) {
                        Log.d(TAG, "rsee...err:" + hr.getHttpCode());
                        return;
                    }
                    Log.d(TAG, "rsee...s");
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 提交角色
     *
     * @param context  上下文
     * @param roleInfo 角色信息
     * @param type     上报类型，为 1 或 2 时同时通知角色事件
     */
    public void submitRole(final Context context, final RoleInfo roleInfo, final int type) {
        Log.d(TAG, "sr");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of sr not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // As in reportRoleOnline, user details are read when the task runs; no user
                    // ends the task before the role event below.
                    UserInfo userInfo = SdkManager.getInstance().getUserInfo();
                    if (userInfo == null) {
                        Log.e(TAG, "用户未登录");
                        return;
                    }
                    HttpResponse hr = httpClient.requestSubmitRole(context, userInfo.getUid(), userInfo.getUsername(), userInfo.getToken(), roleInfo, type);
                    // An HTTP failure does not return here, so the role event below still runs.
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do sr but error:" + hr.getHttpCode());
                    } else {
                        JSONObject json = hr.getJson();
                        int code = json.optInt("code", -9999);
                        if (code == CODE_SUCCESS) {
                            Log.d(TAG, "sr success");
                        } else if (code == CODE_REFRESH_KEY) {
                            Log.d(TAG, "sr rak");
                            refreshAccessKey(context);
                        } else if (code == CODE_TOKEN_EXPIRED) {
                            Log.d(TAG, "sr ate");
                            SdkManager.getInstance().onTokenExpired();
                        } else {
                            String msg = json.optString("msg");
                            Log.d(TAG, "sr failed code:" + code + ",msg:" + msg);
                        }
                    }

                    // For type 1 or 2 the role event goes to RoleEventReporter whatever the server
                    // replied; context must then be an Activity, because a failed cast throws
                    // ClassCastException, which the catch only logs.
                    if (type == 1 || type == 2) {
                        RoleEventReporter.getInstance().onRoleUpdate((Activity) context, roleInfo);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                } finally {
                    LoadingTracker.getInstance().hideLoading();
                }

            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 上报账户信息
     *
     * @param context 上下文
     * @param info    账户信息
     */
    public void updateAccountInfo(final Context context, final Object info) {
        // Sends info with the usual code handling; nothing is reported back to the caller.
        Log.d(TAG, "uai");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of uai not support.");
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestAccountInfo(context, info);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do uai but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    int code = json.optInt("code", -9999);
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "uai success");
                    } else if (code == CODE_REFRESH_KEY) {
                        // Here 1001 is only logged and no key refresh is queued.
                        Log.d(TAG, "uai aki");
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "uai ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        String msg = json.optString("msg");
                        Log.d(TAG, "uai failed code:" + code + ",msg:" + msg);
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 密码验证
     *
     * @param context  上下文
     * @param name     用户名
     * @param password 用户密码
     */
    public JSONObject verifyPassword(Context context, String name,
                                     String password, String y) {
        // Synchronous on the caller's thread. Returns null when the API is disabled, the HTTP
        // result failed, the body is missing or anything throws; otherwise it returns a new object
        // built from the code.
        Log.d(TAG, "yp");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of yp not support.");
            return null;
        }
        JSONObject r = null;

        try {
            HttpResponse hr = httpClient.requestVerifyPassword(context, name, password, y);
            if (hr == null || !hr.isSuccess()) {
                Log.e(TAG, "do yp but error:" + hr.getHttpCode());
                return null;
            }

            JSONObject json = hr.getJson();
            if (json == null) {
                return null;
            }
            int code = json.optInt("code", -9999);
            // r is created before the branch, so the results are: code 0 gives {"result":true};
            // 1001 and 1002 give an empty {} after the refresh or expiry step; any other code
            // gives {"result":false,"msg":...}. Callers must tell null and {} apart.
            r = new JSONObject();
            if (code == CODE_SUCCESS) {
                r.put("result", true);
            } else if (code == CODE_REFRESH_KEY) {
                Log.d(TAG, "yp aki");
                // getInstance() is this same singleton.
                getInstance().refreshAccessKey(context);
            } else if (code == CODE_TOKEN_EXPIRED) {
                Log.d(TAG, "yp ate");
                SdkManager.getInstance().onTokenExpired();
            } else {
                r.put("result", false);
                r.put("msg", json.optString("msg"));
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
        return r;
    }

    /**
     * 验证用户账号
     *
     * @param context       上下文
     * @param userId        用户id
     * @param loginListener 登录监听
     */
    public void checkAccountCertificate(final Context context, final String userId,
                                        final ILoginListener loginListener, final UserInfo userInfo) {
        // The userInfo passed in, not data from the reply, is what onSuccess receives.
        Log.d(TAG, "ac:" + userId);
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of ac not support.");
            // With the API disabled, the listener fails at once on the caller's thread.
            if (loginListener != null) {
                loginListener.onFailed("the api of ac not support.");
            }
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpResponse hr = httpClient.requestAccountCertificate(context, userId);
                    if (hr == null || !hr.isSuccess()) {
                        Log.e(TAG, "do ac but error:" + hr.getHttpCode());
                        return;
                    }

                    JSONObject json = hr.getJson();
                    if (json == null) {
                        return;
                    }
                    int code = json.optInt("code", -9999);
                    // Only code 0 calls the listener, from the task; the other branches refresh,
                    // expire or toast without calling it.
                    if (code == CODE_SUCCESS) {
                        Log.d(TAG, "ac success:" + json.toString());
                        if (loginListener != null) {
                            loginListener.onSuccess(userInfo);
                        }
                    } else if (code == CODE_REFRESH_KEY) {
                        Log.d(TAG, "ac aki");
                        refreshAccessKey(context);
                    } else if (code == CODE_TOKEN_EXPIRED) {
                        Log.d(TAG, "ac ate");
                        SdkManager.getInstance().onTokenExpired();
                    } else {
                        String msg = json.optString("msg");
                        Log.d(TAG, "ac failed code:" + code + ",msg:" + msg);
                        // A non-empty server msg is toasted on the UI thread over SdkManager's
                        // current activity.
                        if (!TextUtils.isEmpty(msg)) {
                            UiDispatcher.runOnUi(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(SdkManager.getInstance().getActivity(), msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        };
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 验证身份证信息
     *
     * @param context        上下文
     * @param identification 身份证信息
     */
    public JSONObject checkIdCard(Context context, String identification) throws Exception {
        // Synchronous. Unlike queryBindStatus, it returns the raw reply for any code and leaves
        // the caller to read "code"; 1001 and 1002 still trigger the refresh or expiry, and the
        // reply is returned as well. Null means the API is disabled, the HTTP result failed, there
        // is no body, or an exception occurred.
        Log.d(TAG, "cidc");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of cidc not support.");
            return null;
        }
        JSONObject json = null;
        try {
            HttpResponse hr = httpClient.requestCheckIdCard(context, identification);
            if (hr == null || !hr.isSuccess()) {
                Log.e(TAG, "do cidc but error:" + hr.getHttpCode());
                return null;
            }

            json = hr.getJson();
            if (json == null) {
                return null;
            }
            int code = json.optInt("code", -9999);
            if (code == CODE_REFRESH_KEY) {
                Log.d(TAG, "cidc aki");
                getInstance().refreshAccessKey(context);
            } else if (code == CODE_TOKEN_EXPIRED) {
                Log.d(TAG, "cidc ate");
                SdkManager.getInstance().onTokenExpired();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
        return json;
    }

    /**
     * 异步校验测试账号
     *
     * @param context  上下文
     * @param account  账号
     * @param listener 回调
     */
    public void checkTestAccountAsync(Context context, String account, final ICommonListener listener) {
        // Wraps checkTestAccount in a task, so the listener is called from the TaskExecutor task
        // rather than from the caller's thread.
        Runnable runnable = () -> checkTestAccount(context, account, listener);
        TaskExecutor.getInstance().execute(runnable);
    }


    /**
     * 请求订单状态
     *
     * @param context           上下文
     * @param orderId           订单id
     * @param pid               商品id
     * @param singlePayListener 支付回调接口
     */
    public void queryPayResult(final Context context, final String orderId,
                               final String pid, final ISinglePayListener singlePayListener) {
        // The listener's last argument carries the result: -1 when the API is disabled (on the
        // caller's thread); 1 for HTTP failure, unknown codes and exceptions; 2 when the server
        // code is 2. Code 0 calls onSuccess with the reply's "key".
        Log.d(TAG, "cpr");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of cpr not support.");
            if (singlePayListener != null) {
                singlePayListener.onFailed(orderId, pid, -1);
            }
            return;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // A null listener ends the task before any request; loading is still hidden by
                    // finally.
                    if (singlePayListener == null) {
                        Log.e(TAG, "cpr listener is null");
                        return;
                    }
                    // An empty orderId also makes no request and no callback.
                    if (!TextUtils.isEmpty(orderId)) {
                        HttpResponse hr = httpClient.requestPayResult(
                                context, orderId);
                        if (hr == null || !hr.isSuccess()) {
                            Log.e(TAG, "do cpr but error:" + hr.getHttpCode());
                            singlePayListener.onFailed(orderId, pid, 1);
                            return;
                        }

                        JSONObject json = hr.getJson();
                        int code = json.optInt("code", -9999);
                        if (code == CODE_SUCCESS) {
                            String key = json.optString("key");
                            Log.d(TAG, "cpr success");
                            singlePayListener.onSuccess(orderId, pid, key);
                        } else if (code == CODE_REFRESH_KEY) {
                            Log.d(TAG, "cpr rak");
                            // For 1001 and 1002 no callback is made; only the refresh or expiry
                            // runs.
                            refreshAccessKey(context);
                        } else if (code == CODE_TOKEN_EXPIRED) {
                            Log.d(TAG, "cpr ate");
                            SdkManager.getInstance().onTokenExpired();
                        } else if (code == 2) {
                            Log.d(TAG, "cpr rak");
                            singlePayListener.onFailed(orderId, pid, 2);
                        } else {
                            String msg = json.optString("msg");
                            singlePayListener.onFailed(orderId, pid, 1);
                            Log.d(TAG, "cpr failed code:" + code + ",msg:" + msg);
                        }
                    } else {
                        Log.e(TAG, "cpr soid is empty");
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                    singlePayListener.onFailed(orderId, pid, 1);
                } finally {
                    LoadingTracker.getInstance().hideLoading();
                }
            }
        };
        // Loading is shown before queuing and hidden in the task's finally, covering every early
        // return.
        LoadingTracker.getInstance().showLoading(context);
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * 查询绑定状态
     *
     * @param context        上下文
     * @param deviceFlagCode 绑定code
     */
    public JSONObject queryBindStatus(Context context, String deviceFlagCode) {
        // Synchronous; returns the reply only for code 0 and null for everything else, including
        // 1001 and 1002 after their refresh or expiry step.
        Log.d(TAG, "cyb");
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of cyb not support.");
            return null;
        }
        JSONObject json = null;
        try {
            HttpResponse hr = httpClient.requestBindStatus(
                    context, deviceFlagCode);
            if (hr == null || !hr.isSuccess()) {
                Log.e(TAG, "do cyb but error:" + hr.getHttpCode());
                return null;
            }

            json = hr.getJson();
            if (json == null) {
                return null;
            }
            int code = json.optInt("code", -9999);
            if (code == CODE_SUCCESS) {
                return json;
            } else if (code == CODE_REFRESH_KEY) {
                Log.d(TAG, "cyb aki");
                getInstance().refreshAccessKey(context);
            } else if (code == CODE_TOKEN_EXPIRED) {
                Log.d(TAG, "cyb ate");
                SdkManager.getInstance().onTokenExpired();
            } else {
                String msg = json.optString("msg");
                Log.d(TAG, "cyb failed code:" + code + ",msg:" + msg);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return null;
        }
        return null;
    }

    /**
     * Delegates straight to the HttpRequester.
     */
    public List<String> getLoginRecords() {
        return httpClient.getLoginRecords();
    }

    /**
     * Applies one init config, either from the network (isOffline false) or from cache or assets
     * (true), and tells every listener currently registered, on the calling thread. Returns true
     * only for code 0; init uses that to decide whether to save the reply.
     */
    private boolean handleInitResponse(Context context, JSONObject returnData, boolean isOffline) {
        boolean isOk = false;

        int code = returnData.optInt("code", -9999);
        if (code == CODE_SUCCESS) {
            isOk = true;
        }
        if (isOk) {
            Log.d(TAG, "i success");
            // Network keys replace the stored ones only when non-empty; an offline config always
            // loads the defaults from CredentialStore.
            if (!isOffline) {
                String ak = returnData.optString("ak");
                String aki = returnData.optString("aki");
                if (!TextUtils.isEmpty(ak)) {
                    SdkManager.getInstance().setAccessKey(ak);
                }
                if (!TextUtils.isEmpty(aki)) {
                    SdkManager.getInstance().setAccessKeyId(aki);
                }
            } else {
                SdkManager.getInstance().setAccessKey(CredentialStore.getDefaultAccessKey());
                SdkManager.getInstance().setAccessKeyId(CredentialStore.getDefaultAccessKeyId());
            }

            // optString gives "" when "web" is missing, so the URL is cleared rather than kept.
            SdkManager.getInstance().setWebUrl(returnData.optString("web"));
            SdkInfo sdkInfo = new SdkInfo();
            sdkInfo.setOrderListUrl(returnData.optString("orderListUrl"));
            JSONObject control = returnData.optJSONObject("control");
            // Without a "control" block, the switches below stay at whatever a new SdkInfo holds.
            if (control != null) {
                try {
                    // The "share" object, possibly null, goes to the ON_SPLASH_INIT plugin; its
                    // exceptions are caught so parsing continues.
                    PluginUtils.getInstance().invokePlugin(PluginNode.ON_SPLASH_INIT, control.optJSONObject("share"));
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }

                // 是否允许登录
                JSONObject loginControlJson = control.optJSONObject("login");
                if (loginControlJson != null) {
                    // For "login" and "pay", swStatus 0 gives SwitchInfo(true, tip), and any other
                    // value, including a missing one read as -1, gives false. Example:
                    // {"swStatus":0,"swTip":"t"} yields new SwitchInfo(true,"t").
                    if (loginControlJson.optInt("swStatus", -1) != 0) {
                        sdkInfo.setForbiddenLogin(new SwitchInfo(false,
                                loginControlJson.optString("swTip")));
                    } else {
                        sdkInfo.setForbiddenLogin(new SwitchInfo(true,
                                loginControlJson.optString("swTip")));
                    }
                }
                // 是否允许支付
                JSONObject payControlJson = control.optJSONObject("pay");
                if (payControlJson != null) {
                    if (payControlJson.optInt("swStatus", -1) != 0) {
                        sdkInfo.setForbiddenPay(new SwitchInfo(false,
                                payControlJson.optString("swTip")));
                    } else {
                        sdkInfo.setForbiddenPay(new SwitchInfo(true,
                                payControlJson.optString("swTip")));
                    }
                }

                // 登录提示开关
                JSONObject loginControlJsonForIdentity = control
                        .optJSONObject("login_fb");
                if (loginControlJsonForIdentity != null) {
                    // "login_fb" uses the opposite rule to "login": a non-zero value gives true,
                    // and a missing swStatus reads as 0 and gives false.
                    if (loginControlJsonForIdentity.optInt("swStatus", 0) != 0) {
                        sdkInfo.setSwitchLoginPrompt(new SwitchInfo(true,
                                loginControlJsonForIdentity.optString("swTip")));
                    } else {
                        sdkInfo.setSwitchLoginPrompt(new SwitchInfo(false,
                                loginControlJsonForIdentity.optString("swTip")));
                    }
                }

                // 切换登录开关
                JSONObject loginJson = control.optJSONObject("sw_login");
                if (loginJson != null) {
                    // Same rule as "login_fb"; the value is also written to SwitchLoginHolder,
                    // which is left unchanged when "sw_login" is absent.
                    if (loginJson.optInt("swStatus", 0) != 0) {
                        sdkInfo.setSwitchLogin(new SwitchInfo(true,
                                loginJson.optString("swTip")));
                        SwitchLoginHolder.getInstance().setSwitchLogin(true);
                    } else {
                        sdkInfo.setSwitchLogin(new SwitchInfo(false,
                                loginJson.optString("swTip")));
                        SwitchLoginHolder.getInstance().setSwitchLogin(false);
                    }
                }

                // 是否上报AppInfo
                if (control.optInt("upload_pkg", 0) != 0) {
                    sdkInfo.setUploadAppInfo(true);
                } else {
                    sdkInfo.setUploadAppInfo(false);
                }
                // 是否查询订单状态（默认不打开）
                int checkPay = control.optInt("check_order_status", 0);
                // Same non-zero rule for "check_order_status".
                if (checkPay != 0) {
                    sdkInfo.setCheckPay(true);
                } else {
                    sdkInfo.setCheckPay(false);
                }

                // 是否打开客服（默认不打开）
                JSONObject customerServiceJson = control.optJSONObject("kf");
                if (customerServiceJson != null) {
                    // For "kf", swStatus 0 or missing gives false and anything else gives true.
                    if (customerServiceJson.optInt("swStatus", 0) == 0) {
                        sdkInfo.setSwitchCustomerService(new SwitchInfo(false,
                                customerServiceJson.optString("swTip")));
                    } else {
                        sdkInfo.setSwitchCustomerService(new SwitchInfo(true,
                                customerServiceJson.optString("swTip")));
                    }
                }
                //是否开启登录协议
                int loginProtocol = control.optInt("login_protocol", 0);
                // Same non-zero rule for "login_protocol".
                if (loginProtocol != 0) {
                    sdkInfo.setSwitchLoginProtocol(true);
                } else {
                    sdkInfo.setSwitchLoginProtocol(false);
                }
            }

            JSONObject opsMsg = returnData.optJSONObject("notice");
            // A missing "notice" block sets type -1; a block with no "type" gives 0 from optInt.
            if (opsMsg != null) {
                sdkInfo.setNoticeType(opsMsg.optInt("type"));
                sdkInfo.setNoticeMsg(opsMsg.optString("msg"));
                sdkInfo.setNoticeTitle(opsMsg.optString("title"));
            } else {
                sdkInfo.setNoticeType(-1);
            }
            JSONObject upMsg = returnData.optJSONObject("update");
            // Same for "update": an absent block gives -1; "dtype" 1 selects the browser update,
            // and any other or missing value does not.
            if (upMsg != null) {
                sdkInfo.setUpdateType(upMsg.optInt("type"));
                sdkInfo.setUpdateMsg(upMsg.optString("msg"));
                sdkInfo.setUpdateUrl(upMsg.optString("url"));
                sdkInfo.setUpdateByBrowser(upMsg.optInt("dtype", 0) == 1);
                sdkInfo.setUpdateApkMd5(upMsg.optString("md5"));
            } else {
                sdkInfo.setUpdateType(-1);
            }

            // Set before the SdkInfo is stored and the listeners are told, so a listener already
            // sees the SDK as initialized.
            SdkManager.getInstance().setInitialized(true);
            //新版协议
            JSONObject newAgreements = returnData.optJSONObject("newAgreements");
            // JSONObject.toString() yields at least "{}", so this passes whenever the
            // "newAgreements" object is present.
            if (newAgreements != null && !TextUtils.isEmpty(newAgreements.toString())) {
                Log.d(TAG, "i...aPITAU");
                handleAgreements(context, newAgreements);
            }


            SdkManager.getInstance().setSdkInfo(sdkInfo);
            SdkManager.getInstance().setInitState(1);
            // Listeners are told after state 1 is stored. On the network path this runs under
            // initLock, so the list cannot grow during the loop.
            for (ISdkListener listener : this.listeners) {
                listener.onSuccess(sdkInfo);
            }
        } else {
            // A 1001 reply only queues a key refresh, with no state change and no listener
            // callback. Any other failure, 1002 included, goes to the else branch.
            if (code == CODE_REFRESH_KEY) {
                Log.d(TAG, "i rak");
                refreshAccessKey(context);
            } else {
                String msg = returnData.optString("msg");
                try {
                    // An "error" object replaces both message and code. Example:
                    // {"code":5,"msg":"a","error":{"tip":"b","code":7}} gives
                    // notifyInitError(7,"b") and onFailed(7,"b"); an "error" without "code" makes
                    // the code 0.
                    JSONObject error = returnData.optJSONObject("error");
                    if (error != null) {
                        msg = error.optString("tip");
                        code = error.optInt("code");
                    }
                } catch (Exception e) {
                    // 容错，即使没有这个字段也正常回调 msg
                }
                // Recorded before the listeners are told; notifyInitError skips it when an earlier
                // config already set state 1.
                notifyInitError(code, msg);

                for (ISdkListener listener : this.listeners) {
                    listener.onFailed(code, msg);
                }
            }
        }
        return isOk;
    }


    /**
     * Appends "?productId=<id>&cid=<cid>" to the privacy, user and child agreement URLs but not
     * the SDK one, writes them back, and hands the object to UiDispatcher.saveAgreements. cid is
     * the sub-channel id when non-zero, else the channel id; product 12, sub-channel 0 and channel
     * 3 append "?productId=12&cid=3".
     */
    private void handleAgreements(final Context context, JSONObject newAgreements) {
        try {
            if (newAgreements == null) {
                Log.d(TAG, "aPITAU...return");
                return;
            }
            StringBuilder parms = new StringBuilder();
            parms.append("?productId=").append(AppInitializer.getInstance().getProductId());
            parms.append("&cid=").append(AppInitializer.getInstance().getSubChannelId() != 0 ? AppInitializer.getInstance().getSubChannelId() : AppInitializer.getInstance().getChannelId());


            // A missing URL field reads as "", leaving only the query string.
            String pri = newAgreements.optString("priAgrUrl") + parms.toString();
            String user = newAgreements.optString("userAgrUrl") + parms.toString();
            String child = newAgreements.optString("childAgrUrl") + parms.toString();
            String sdk = newAgreements.optString("sdkAgrUrl");
            // The object is changed in place, so the returnData it came from sees the new URLs
            // too.
            newAgreements.put("priAgrUrl", pri);
            newAgreements.put("userAgrUrl", user);
            newAgreements.put("childAgrUrl", child);
            newAgreements.put("sdkAgrUrl", sdk);
            Log.d(TAG, "aPITAU...set");
            UiDispatcher.saveAgreements(context, newAgreements);
        } catch (JSONException e) {

        }

    }


    /**
     * Records a failure only if no config has been applied: with state 1, for example after the
     * cached config, a later network error leaves state and error unchanged.
     */
    private void notifyInitError(int code, String msg) {
        if (SdkManager.getInstance().getInitState() != 1) {
            SdkManager.getInstance().setInitState(2);
            SdkManager.getInstance().setInitError(code, msg);
        }
    }


    /**
     * Routes a login reply by "idStat". A value of 0 or a missing one calls onSuccess(base) at
     * once, so the listener must then be non-null. A value of 2 with "touristStat" 1 hands off to
     * TouristLoginTask on the UI thread, and everything else goes to handleIdentifyLogin.
     */
    void handleLoginResponse(final Context context, JSONObject response, final UserInfo base, final ILoginListener listener) {
        int is = response.optInt("idStat", STATUS_IDLE);
        Log.d(TAG, "l is:" + is);
        // The disabled check comes after idStat is read, and it fails the login rather than
        // passing it.
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of rnl not support.");
            if (listener != null) {
                listener.onFailed("the api of rnl not support.");
            }
            return;
        }
        if (is == STATUS_IDLE) {
            listener.onSuccess(base);
            return;
        } else if (is == STATUS_TOURIST) {
            int ts = response.optInt("touristStat", 0);
            if (ts == 1) {
                Log.d(TAG, "l touristStat");
                // Passes this instance, the reply, context, listener and base user to
                // TouristLoginTask; this method then returns without calling the listener itself.
                UiDispatcher.runOnUi(new TouristLoginTask(this, response, context, listener, base));
                return;
            } else {
                Log.d(TAG, "l touristStat...02");
            }
        } else {
            Log.d(TAG, "l touristStat...03");
        }

        handleIdentifyLogin(is, response, base, listener);
    }

    /**
     * With "cIdStat" 1, control passes to the registered identify-login listener along with the
     * original listener, userInfo, {"cIdStatus":1}, the status and the message; when none is
     * registered, the login succeeds directly. Otherwise the identify dialog is shown, and only
     * its success calls onSuccess.
     */
    private void handleIdentifyLogin(final int is, JSONObject response, final UserInfo userInfo, final ILoginListener listener) {
        try {

            int cis = response.optInt("cIdStat", 0);
            Log.d(TAG, "l cis:" + cis);
            if (CompatChecker.getInstance().isApiDisabled()) {
                Log.i(TAG, "the api of dli not support.");
                if (listener != null) {
                    listener.onFailed("the api of dli not support.");
                }
                return;
            }

            if (cis == 1) {
                String isMsg = response.optString("idStatMsg", "");
                Log.d(TAG, "l c isMsg:" + isMsg);
                JSONObject resultJson = new JSONObject();
                resultJson.put("cIdStatus", cis);
                if (RalsaTec.getInstance().
                        getIdentifyLoginListener() != null) {
                    Log.d(TAG, "l c onResult");
                    RalsaTec.getInstance().
                            getIdentifyLoginListener().onResult(listener, userInfo, resultJson.toString(), is, isMsg);
                } else {
                    Log.d(TAG, "l c onSuccess");
                    listener.onSuccess(userInfo);
                }
            } else {
                // Unlike reportRoleOnline and handleIdentifyPay, this dialog is not gated by
                // SdkFlags.identifyDialogDisabled.
                UiDispatcher.showIdentifyDialog(is, new ICommonListener() {
                    @Override
                    public void onFailed(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        Log.d(TAG, "l id status success");
                        listener.onSuccess(userInfo);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With "cIdStat" 1, the registered identify-pay listener receives the listener, order, role,
     * token, status and message. With none registered, the pay fails with
     * "code:<logType>,msg:<isMsg>" (logType 3 and "x" give "code:3,msg:x"), and a non-empty
     * message is toasted long. Other values show the identify dialog unless it is disabled.
     */
    void handleIdentifyPay(final Context context, final int is, JSONObject response, final OrderInfo orderInfo, final RoleInfo roleInfo, final String token, final int logType, final IPayListener listener) {
        int cis = response.optInt("cIdStat", 0);
        Log.d(TAG, "dpi cis:" + cis);
        if (CompatChecker.getInstance().isApiDisabled()) {
            Log.i(TAG, "the api of dpi not support.");
            if (listener != null) {
                listener.onFailed(orderInfo.getCpOrderId(), "the api of dpi not support.");
            }
            return;
        }
        if (cis == 1) {
            final String isMsg = response.optString("idStatMsg", "");
            Log.d(TAG, "dpi c isMsg:" + isMsg);
            if (RalsaTec.getInstance().
                    getIdentifyPayListener() != null) {
                Log.d(TAG, "dpi c onResult");
                RalsaTec.getInstance().
                        getIdentifyPayListener().onResult(listener, orderInfo, roleInfo, token, is, isMsg);
            } else {
                Log.d(TAG, "dpi c onFailed");
                listener.onFailed(orderInfo.getCpOrderId(), "code:" + logType + ",msg:" + isMsg);
                if (!TextUtils.isEmpty(isMsg)) {
                    UiDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "p c onFailed...");
                            Toast.makeText(SdkManager.getInstance().getActivity(), isMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else {
            Log.d(TAG, "dpi else");
            if (!SdkFlags.identifyDialogDisabled) {
                Log.d(TAG, "dpi else...if");
                UiDispatcher.showIdentifyDialog(is, new ICommonListener() {
                    @Override
                    public void onFailed(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        Log.d(TAG, "p id status success...repay");
                        // A successful dialog retries the same order through repay, which queues a
                        // RepayTask with the same order, role, token and listener.
                        repay(context, orderInfo, roleInfo, token, listener);
                    }
                });
            }
        }
    }


}
