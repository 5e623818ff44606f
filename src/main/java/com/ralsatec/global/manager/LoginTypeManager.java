/*
 * Fetches the login-type switches from the account server, keyed by the game id held in Global.
 * requestLoginTypes copies the switches into Global and sets both GlobalState flags before calling
 * back, so the callback already sees them. requestInit sends the same request but keeps only the
 * flags. Failures go to the callback or the log and change no state.
 */
package com.ralsatec.global.manager;

import android.app.Activity;
import android.util.Log;

import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.LoginInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.global.GlobalState;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.utils.HttpUtils;

import java.util.HashMap;

/**
 * 从账号服务器取得要显示的登录方式。
 */
public class LoginTypeManager {

    private static final String TAG = "hgsdk.LoginTypeManager";

    /**
     * fromNet is true for every call made in this class.
     */
    public interface LoginTypeCallback {
        void onSuccess(LoginInfo loginInfo, boolean fromNet);

        void onFailure(int code, String message);
    }

    /**
     * 请求登录方式，成功后写入 Global 的开关并标记配置与初始化完成
     */
    public static void requestLoginTypes(Activity activity, final LoginTypeCallback callback) {
        HttpUtils.request(activity, ApiConstants.ApiPath.LOGIN_TYPES.getPath(), params(), new HttpCallback<LoginInfo>(LoginInfo.class) {
            @Override
            public void onSuccess(LoginInfo info, boolean isSuccess) {
                Global.getInstance().setLoginTypes(info);
                GlobalState.set(GlobalState.GlobalFlag.Config);
                GlobalState.set(GlobalState.GlobalFlag.Init_Req_Succ);
                // callback may be null; the reply is still stored and the flags are still set.
                if (callback != null) {
                    callback.onSuccess(info, true);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * 已有配置但初始化请求未成功时重试，只更新标记
     */
    public static void requestInit(Activity activity) {
        HttpUtils.request(activity, ApiConstants.ApiPath.LOGIN_TYPES.getPath(), params(), new HttpCallback<LoginInfo>(LoginInfo.class) {
            @Override
            public void onSuccess(LoginInfo info, boolean isSuccess) {
                GlobalState.set(GlobalState.GlobalFlag.Config);
                GlobalState.set(GlobalState.GlobalFlag.Init_Req_Succ);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.w(TAG, "requestInit failed code:" + code + " msg:" + msg);
            }
        });
    }

    private static HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // gameId is null if Global.init has not succeeded.
        params.put("gameId", Global.getInstance().getGameId());
        return params;
    }
}
