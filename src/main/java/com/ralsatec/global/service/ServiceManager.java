/*
 * Runs a heartbeat on one daemon thread. After startService, each 60-second tick sends a
 * bind-state query with the current login's access token. The first tick that finds no login or no
 * token cancels the schedule. The query reply is only logged, and a failed request does not stop
 * the heartbeat. refresh sends one query on the caller's thread without touching the schedule.
 * startService and stopService share the instance lock over the heartbeat field.
 */
package com.ralsatec.global.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.BindQueryResult;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.utils.HttpUtils;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 登录后的心跳：每 60 秒用当前 token 查询一次绑定状态，没有登录结果时停止。
 */
public class ServiceManager {

    private static final String TAG = "hgsdk.ServiceManager";
    private static final long PERIOD_SECONDS = 60;

    private static ServiceManager instance;

    private final Context context;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> heartbeat;

    private ServiceManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ServiceManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * 开始心跳（已在运行时不重复开始）
     */
    public synchronized void startService() {
        // A live schedule is left alone, so repeated calls do not stack ticks. Once stopService
        // has nulled the future, a new call starts a fresh schedule.
        if (heartbeat != null && !heartbeat.isDone()) {
            return;
        }
        // Built once and reused across restarts. Its thread is a daemon, so it does not block JVM
        // exit.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "hgsdk-heartbeat");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        // The first tick runs 60 seconds after starting, then every 60 seconds.
        heartbeat = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!queryBindState()) {
                    stopService();
                }
            }
        }, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 立即查询一次
     */
    public void refresh() {
        queryBindState();
    }

    private synchronized void stopService() {
        if (heartbeat != null) {
            // Passing false lets a tick that is already running finish instead of interrupting it.
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }

    /**
     * @return 没有登录结果时返回 false
     */
    private boolean queryBindState() {
        LoginResult2 loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null || TextUtils.isEmpty(loginResult.getAccessToken())) {
            Log.d(TAG, "no login result, heartbeat skipped");
            return false;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", loginResult.getAccessToken());
        HttpUtils.request(context, ApiConstants.ApiPath.QUERY_BIND.getPath(), params, new HttpCallback<BindQueryResult>(BindQueryResult.class) {
            @Override
            public void onSuccess(BindQueryResult result, boolean isSuccess) {
                Log.d(TAG, "heartbeat bindState:" + result.getBindState());
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.w(TAG, "heartbeat failed code:" + code + " msg:" + msg);
            }
        });
        // true means a request was sent, not that it succeeded.
        return true;
    }
}
