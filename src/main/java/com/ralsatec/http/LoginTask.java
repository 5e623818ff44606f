/*
 * Sends the login request through api.httpClient.requestLogin on whatever thread runs it, then
 * branches on the reply's JSON code. Code 0 builds a verified UserInfo and passes it to
 * api.handleLoginResponse on the UI thread. Codes 1001 and 1002 first call refreshAccessKey or
 * SdkManager.onTokenExpired and then fail. Every other outcome, including an exception, fails
 * through fail, which posts listener.onFailed to the UI thread. The finally block hides the
 * LoadingTracker view on every path.
 */
package com.ralsatec.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.bean.UserInfo;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.utils.LoadingTracker;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.UiDispatcher;

import org.json.JSONObject;

/**
 * Verifies a login with the SDK server on a worker thread. The listener is called on the UI
 * thread; the loading view shown by SdkHttpApi.login is hidden when the request ends.
 */
public class LoginTask implements Runnable {

    private static final String TAG = "frameLib.lt";

    private final SdkHttpApi api;
    private final Context context;
    private final UserInfo userInfo;
    private final ILoginListener listener;
    private final String loginAction;

    public LoginTask(SdkHttpApi api, Context context, UserInfo userInfo, ILoginListener listener, String loginAction) {
        this.api = api;
        this.context = context;
        this.userInfo = userInfo;
        this.listener = listener;
        this.loginAction = loginAction;
    }

    @Override
    public void run() {
        try {
            // isSuccess needs HTTP 200 and a parsed body, so a request that got no answer
            // (httpCode -1) or a non-200 status gets network error text, not the server's code.
            HttpResponse hr = api.httpClient.requestLogin(context, userInfo, loginAction);
            if (!hr.isSuccess()) {
                fail(api.formatNetworkError(hr));
                return;
            }
            final JSONObject json = hr.getJson();
            // A body with no code field reads as -9999 and falls to the generic failure branch.
            int code = json.optInt("code", -9999);
            if (code == 0) {
                Log.d(TAG, "l success");
                // The server's uid, username and token replace the ones sent, where it gave them.
                final UserInfo verified = new UserInfo(
                        pick(json.optString("uid"), userInfo != null ? userInfo.getUid() : null),
                        pick(json.optString("username"), userInfo != null ? userInfo.getUsername() : null),
                        pick(json.optString("token"), userInfo != null ? userInfo.getToken() : null));
                // json and verified are final so the posted Runnable can capture them;
                // handleLoginResponse then runs on the UI thread.
                UiDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        api.handleLoginResponse(context, json, verified, listener);
                    }
                });
            } else if (code == 1001) {
                Log.d(TAG, "l rak");
                // The refresh does not retry this login; the listener still hears the failure
                // below.
                api.refreshAccessKey(context);
                fail(api.formatServerError(hr));
            } else if (code == 1002) {
                Log.d(TAG, "l ate");
                SdkManager.getInstance().onTokenExpired();
                fail(api.formatServerError(hr));
            } else {
                fail(api.formatServerError(hr));
            }
        } catch (Exception e) {
            fail(api.formatExceptionMessage(e));
        } finally {
            LoadingTracker.getInstance().hideLoading();
        }
    }

    /**
     * With a null listener, failures are dropped silently.
     */
    private void fail(final String msg) {
        if (listener == null) {
            return;
        }
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(msg);
            }
        });
    }

    /**
     * optString gives "" for a missing key, so an absent field also falls back; e.g. server uid ""
     * and sent "u1" gives "u1", server "u2" gives "u2".
     */
    private static String pick(String fromServer, String sent) {
        return TextUtils.isEmpty(fromServer) ? sent : fromServer;
    }
}
