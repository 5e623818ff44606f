/*
 * Runs the SDK's login, password, bind-query and third-party bind flows as static methods.
 * Requests go out through HttpUtils, and third-party sign-in goes through ThirdController. Shared
 * state lives in the Global singleton: the current login result, a parked unregistered third-party
 * result, the pre-fetched token and the last bind result. Because of this, setPassword,
 * queryBindState and loginByType need an earlier login. Outcomes reach callers as an Intent with
 * "state" and "msg" (0 success, -2 failure, 3 bind needed) or through Global.noticeLoginResult,
 * which adds -1 for cancel and 2 for an unregistered third-party account. Interactive flows end by
 * closing the dialog; the pre-fetch paths (preGetToken, autoThirdLogin, touristLogin) do not close
 * it and drop their result once StatusManager reports START_LOGIN.
 */
package com.ralsatec.global.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.common.BindMessage;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.constants.ConfigKeys;
import com.ralsatec.global.domain.ApiResponse;
import com.ralsatec.global.domain.BindQueryResult;
import com.ralsatec.global.domain.CheckRegResult;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.httplibrary.ResponseCallback;
import com.ralsatec.global.service.ServiceManager;
import com.ralsatec.global.status.LoginStatus;
import com.ralsatec.global.status.StatusManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.LoginHistoryDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.Check;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.utils.InputValidator;
import com.ralsatec.global.utils.LoginTrack;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.SessionUtils;
import com.ralsatec.global.utils.SharedStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户模块的逻辑管理类
 */
public class LoginManager {
    
    /**
     * Log tag built from a fixed prefix and the fully qualified class name, giving
     * "hgsdk.com.ralsatec.global.manager.LoginManager"; getTag returns it.
     */
    public static final String TAG = "hgsdk."+LoginManager.class.getName();

    /**
     * Sets a password for the logged-in account by sending its access token and the new password
     * to SET_PWD. With no login result it reports state -2 at once and sends nothing.
     */
    public static void setPassword(final Activity activity, final String password, final OnResultListener listener) {
        final LoginResult2 loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            LoginManager.notifyResult(listener, -2, BindMessage.LOGIN_FIRST.getMessage(activity));
            return;
        }

        String token = loginResult.getAccessToken();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", token);
        params.put("password", password);

        HttpUtils.request(activity, ApiConstants.ApiPath.SET_PWD.getUrl(), params, new ResponseCallback<ApiResponse>() {
            @Override
            public ApiResponse getResponseResultObject() {
                return new ApiResponse();
            }

            @Override
            public void onFailure(int code, String msg) {
                // A network or server failure is passed through as state -2 with the message from
                // the HTTP layer.
                if (listener != null) {
                    Intent data = new Intent();
                    data.putExtra("state", -2);
                    data.putExtra("msg", msg);
                    listener.onResult(data);
                }
            }

            @Override
            public void onSuccess(ApiResponse data, boolean isSuccess) {
                // All local bookkeeping below runs only when a listener was given; with a null
                // listener the request still succeeds but no stored password or history entry
                // changes.
                if (listener != null) {
                    // The login result is read again when the response arrives, so the update
                    // applies to whatever result Global holds at that moment.
                    LoginResult2 loginResult = Global.getInstance().getLoginResult();
                    if( loginResult != null ) {
                        loginResult.setPwdStatus(1);//设置密码成功，说明已经设置过密码则替换系统记录的密码
                        // Account-type users keep the password under ACCOUNT_PASSWORD; every other
                        // user type keeps it under SUID_PASSWORD.
                        if ( loginResult.getUserType() == LoginHistoryDialog.LOGIN_TYPE_ACCOUNT ) {
                            ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.ACCOUNT_PASSWORD, password);
                        }else{
                            ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.SUID_PASSWORD, password);
                        }
                    }
                    // Also writes the password into the matching saved history entry as its
                    // switchAccount value.
                    updateHistoryAccount(activity, password);
                    Intent intent = new Intent();
                    intent.putExtra("state", 0);
                    intent.putExtra("msg", data.getMsg());
                    listener.onResult(intent);
                }
            }
        });
    }

    /**
     * Starts binding a third-party channel to the account that is already logged in. Outcomes are
     * stored with Global.saveBindResult rather than sent to a listener.
     */
    public static void loginByType(Activity activity, int userType) {
        if (Global.getInstance().getLoginResult() == null) {
            // Without a current login there is no access token to bind against, so a -2 bind
            // result with type 0 is saved and the dialog is closed.
            Global.getInstance().saveBindResult(-2,BindMessage.LOGIN_FIRST.getMessage(activity), 0);
            DialogNavigator.close(activity);
            return;
        }
        ThirdChannel thirdChannel = ThirdChannel.create(userType);
        // An unknown userType yields a null channel; Check.check receives false to report it, and
        // the return keeps a null channel from reaching loginThirdForBind.
        if (thirdChannel == null) {
            Check.check(thirdChannel != null, "userType is not support!");
            return;
        }

        loginThirdForBind(activity,thirdChannel);
    }

    /**
     * Runs after a third-party sign-in succeeds: asks CHECK_REG whether that identity already has
     * an account, then either parks the result as unregistered or exchanges it for an SDK login
     * through THIRD_LOGIN.
     */
    public static void verifyThirdLogin(final Activity activity, final ThirdChannel channel, final LoginResult result) {
        // The extra string is computed once and reused for the check, the saved channel data and
        // the login request, so all three carry the same value.
        final String extra = CommonUtils.getThirdLoginExtra(result);
        HashMap<String, Object> params = CommonUtils.getParams(channel.getValueInt(),
                result.getAccessToken(), result.getOpenId(), extra);
        DataAnalyzeUtils.track(activity, "g_l_callcheck");
        HttpUtils.request(activity, ApiConstants.ApiPath.CHECK_REG.getUrl(), params, new ResponseCallback<CheckRegResult>() {

            @Override
            public CheckRegResult getResponseResultObject() {
                return new CheckRegResult();
            }

            @Override
            public void onSuccess(CheckRegResult data, boolean isSuccess) {
                // regStatus 0 means not registered: the third-party result is kept in Global so
                // retryUnRegLogin can finish the login later, and state 2 is reported instead of a
                // login.
                if (data.getRegStatus() == 0) {
                    // 未注册，暂存三方登录结果
                    Global.getInstance().setUnRegLoginResult(result);
                    Global.getInstance().noticeLoginResult(2, data.getMsg());
                    DataAnalyzeUtils.loginCheckCallBack(activity, "0", channel.getTag(), "0", "1", "success");
                    DialogNavigator.close(activity);

                } else {
                    /**
                     * 已注册
                     * 保存三方登录数据后登录
                     */
                    CommonUtils.saveThirdLoginData(activity, channel, result, extra);

                    DataAnalyzeUtils.chooseLoginType(activity, "0", channel.getTag(), "0");

                    // The params are rebuilt from the same channel value, token, openId and extra
                    // that the registration check used.
                    HashMap<String, Object> params = CommonUtils.getParams(channel.getValueInt(),
                            result.getAccessToken(), result.getOpenId(), extra);

                    HttpUtils.request(activity, ApiConstants.ApiPath.THIRD_LOGIN.getUrl(), params, new ResponseCallback<LoginResult2>() {
                        @Override
                        public LoginResult2 getResponseResultObject() {
                            // The response object handed to the HTTP layer is prefilled from the
                            // third-party result, the channel value and the extra.
                            return CommonUtils.getAutoLoginResult(result, channel.getValueInt(), extra);
                        }

                        @Override
                        public void onSuccess(LoginResult2 loginResult, boolean isSuccess) {
                            Global.getInstance().setLoginResult(loginResult);
                            // A server flag asking for account binding turns the outcome into
                            // state 3; only a plain success is tracked with loginCheckCallBack.
                            if (loginResult.isNeedBindAccount()) {
                                Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
                            } else {
                                Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
                                DataAnalyzeUtils.loginCheckCallBack(activity, "0", channel.getTag(), "0", "1", "success");
                            }
                            DialogNavigator.close(activity);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // For LINE, the stored LINE token for the current game is cleared
                            // before -2 is reported.
                            if (channel.getValueInt() == ThirdChannel.LINE.getValueInt()) {
                                ConfigUtil.clearLineToken(activity, Global.getInstance().getGameId());
                            }
                            Global.getInstance().noticeLoginResult(-2, msg);
                            DialogNavigator.close(activity);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failed registration check is recorded as a failed login, and LINE tokens are
                // cleared just as when the login request itself fails.
                DataAnalyzeUtils.loginCallBack(activity, "0", channel.getTag(), "0", "0", msg);
                if (channel.getValueInt() == ThirdChannel.LINE.getValueInt()) {
                    ConfigUtil.clearLineToken(activity, Global.getInstance().getGameId());
                }
                Global.getInstance().noticeLoginResult(-2, msg);
                DialogNavigator.close(activity);
            }
        });
    }

    /**
     * Silent re-login for a cached account, reached from preGetToken. Tourist accounts go through
     * touristLogin, and types 9 and 11 are skipped entirely. Any other type that maps to a
     * ThirdChannel is replayed with its stored token through autoThirdLogin.
     */
    public static void doLogin(Context context, AccountInfo account) {
        int loginType = account.loginType;
        Logger.d("UserManager...doLogin loginType:" + loginType);
        if (loginType == ThirdChannel.TOURIST.getValueInt()) {
            /**
             * 游客登录
             */
            touristLogin(context);
        } else if (loginType != 9 && loginType != 11) {
            /**
             * 三方登录
             */
            ThirdChannel thirdChannel = ThirdChannel.create(loginType);
            // Types without a ThirdChannel only log a line; no login is attempted and no callback
            // fires.
            if (thirdChannel != null) {
                autoThirdLogin(context, account, thirdChannel);
            } else {
                Logger.d("UserManager...doLogin thirdChannel is null");
            }
        }
    }

    /**
     * Stores password as switchAccount on each history entry whose suid matches the suid last
     * saved for the current game, then writes the whole list back under KEY_ACCOUNTS. A null list
     * leaves storage untouched, and an empty list is written back unchanged.
     */
    public static void updateHistoryAccount(Context context, String password) {
        ArrayList<AccountInfo> accounts = CommonUtils.getHistoryUserList(context.getApplicationContext());
        if (accounts != null) {
            String suid = ConfigUtil.getLoginSuid(context, Global.getInstance().getGameId());
            /**
             * 更新已经存储的账号
             */
            for (int i = 0; i < accounts.size(); i++) {
                AccountInfo account = accounts.get(i);
                // A null saved suid matches no entry, since equals with null is false, so the list
                // is rewritten without changes.
                if (account.suid.equals(suid)) {
                    account.switchAccount = password;
                }
                // set puts back the same object that was just changed in place.
                accounts.set(i, account);
            }
            SharedStore.getInstance(context.getApplicationContext()).put(SessionUtils.KEY_ACCOUNTS, accounts);
        }
    }

    /**
     * Asks QUERY_BIND for the bind state of the logged-in account and reports it under the
     * "bindState" extra next to state 0. With no login result it answers -2 without sending a
     * request.
     */
    public static void queryBindState(final Activity activity, final OnResultListener listener) {
        if (Global.getInstance().getLoginResult() == null) {
            Intent data = new Intent();
            data.putExtra("state", -2);
            data.putExtra("msg", BindMessage.LOGIN_FIRST.getMessage(activity));
            if (listener != null)
                listener.onResult(data);
            return;
        }
        String token = Global.getInstance().getLoginResult().getAccessToken();
        HashMap<String, Object> params = new HashMap();
        params.put("accessToken", token);
        HttpUtils.request(activity, ApiConstants.ApiPath.QUERY_BIND.getUrl(), params, new ResponseCallback<BindQueryResult>() {
            @Override
            public BindQueryResult getResponseResultObject() {
                return new BindQueryResult();
            }

            @Override
            public void onSuccess(BindQueryResult data, boolean isSuccess) {
                Intent intent = new Intent();
                intent.putExtra("state", 0);
                intent.putExtra("msg", data.getMsg());
                intent.putExtra("bindState", data.getBindState());
                if (listener != null)
                    listener.onResult(intent);

            }

            @Override
            public void onFailure(int code, String msg) {
                Intent data = new Intent();
                data.putExtra("state", -2);
                data.putExtra("msg", msg);
                if (listener != null)
                    listener.onResult(data);
            }
        });
    }

    /**
     * Tries a silent re-login with a stored token for the channel first, and falls back to the
     * interactive third-party sign-in only when tryAutoThirdLogin did not start a request.
     */
    public static void loginWithChannel(final Activity activity, int loginType) {
        ThirdChannel channel = ThirdChannel.create(loginType);
        if (channel == null) {
            Check.check(channel != null, "userType is not support!");
            return;
        }
        boolean isTryAutoLogin = tryAutoThirdLogin(activity, channel);
        // true means a THIRD_LOGIN request is already in flight, and its own failure handler calls
        // loginThird, so calling it here too would start a second sign-in.
        if (isTryAutoLogin) {
            return;
        }
        LoginManager.loginThird(activity, channel);
    }

    /**
     * 通知回调方法公用方法
     */
    public static void notifyResult(OnResultListener listener, int state, String msg) {
        // A null listener makes this a no-op; the Intent carries only "state" and "msg".
        if (listener != null) {
            Intent data = new Intent();
            data.putExtra("state", state);
            data.putExtra("msg", msg);
            listener.onResult(data);
        }
    }

    /**
     * 获取当前模块的标识
     */
    public static String getTag() {
        return TAG;
    }


    /**
     * 账号密码登录成功时调用
     *
     * @param loginType    登录类型
     */
    public static void onLoginSuccess(Context context, LoginResult2 loginResult, int loginType, String loginTypeTag, String account, String password, OnResultListener resultListener) {
        // The success Intent is filled before loginResult is changed below, so its userType is the
        // value the server returned, not the loginType passed in.
        Intent data = new Intent();
        data.putExtra("state", 0);
        data.putExtra("msg", loginResult.getMsg());
        data.putExtra("uid", loginResult.getSuid());
        data.putExtra("token", loginResult.getAccessToken());
        data.putExtra("userType", loginResult.getUserType());
        data.putExtra("pwdStatus", loginResult.getPwdStatus());

        String suid = loginResult.getSuid();
        String gameId = Global.getInstance().getGameId();
        // The suid is saved per game id; updateHistoryAccount later reads it to find the history
        // entry to change.
        ConfigUtil.saveLoginSuid(context, gameId, suid);
        LoginTrack.track(LoginTrack.TrackKey.SUCCESS);
        // The stored result carries the local login type and the credentials as the user entered
        // them, and Global keeps it through setOurLoginResult.
        loginResult.setUserType(loginType);
        loginResult.setPassword(password);
        loginResult.setUsername(account);
        Global.getInstance().setOurLoginResult(loginResult);

        String status = "0";
        String message = "success";

        // When binding is required the listener gets state 3 with the server message and analytics
        // records status "0"; otherwise the listener gets the full Intent and analytics records
        // status "1".
        if (loginResult.isNeedBindAccount()) {
            notifyResult(resultListener, 3, loginResult.getMsg());
            message = loginResult.getMsg();
            status = "0";
        } else {
            if (resultListener != null)
                resultListener.onResult(data);
            status = "1";
            message = "success";
        }
        DataAnalyzeUtils.loginCallBack(context, "0", loginTypeTag, "0", status, message);

    }

    /**
     * 提前获取Token
     * @param context
     */
    public static void preGetToken(Context context) {
        Logger.d("preGetToken");
        /**
         * 读取最后一次登录的账号，有账号则按其登录类型登录
         * 没有账号则进行游客登录
         */
        AccountInfo lastAccount = SessionUtils.getCachedAccount(context);
        // A cached account is replayed by its type; with none, a tourist login runs, and
        // touristLogin casts the context to Activity.
        if (lastAccount != null) {
            doLogin(context, lastAccount);
        } else {
            touristLogin(context);
        }
    }

    /**
     * Completes a login that verifyThirdLogin parked as unregistered by sending the stored
     * third-party token to THIRD_LOGIN. With nothing parked it reports -2 with a null message.
     */
    public static void retryUnRegLogin(final Activity activity) {
        final LoginResult unRegResult = Global.getInstance().getUnRegLoginResult();
        if (unRegResult == null) {
            Global.getInstance().noticeLoginResult(-2, null);
            return;
        }
        /**
         * 用暂存的三方结果发起三方登录
         */
        final String extra = CommonUtils.getThirdLoginExtra(unRegResult);
        // The channel is recreated from the stored result's channel value before its data is
        // saved.
        CommonUtils.saveThirdLoginData(activity, ThirdChannel.create(unRegResult.getChannel().getValueInt()), unRegResult, extra);
        HttpUtils.request(activity, ApiConstants.ApiPath.THIRD_LOGIN.getUrl(), CommonUtils.getParams(unRegResult.getChannel().getValueInt(),
                unRegResult.getAccessToken(), unRegResult.getOpenId(), extra), new ResponseCallback<LoginResult2>() {
            @Override
            public LoginResult2 getResponseResultObject() {
                return CommonUtils.getAutoLoginResult(unRegResult, unRegResult.getChannel().getValueInt(), extra);
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                // Success reports state 0. The parked result is cleared on success and on failure,
                // so each parked result is sent at most once.
                Global.getInstance().setLoginResult(data);
                Global.getInstance().noticeLoginResult(0, data.getMsg());
                Global.getInstance().setUnRegLoginResult(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                Global.getInstance().noticeLoginResult(-2, msg);
                Global.getInstance().setUnRegLoginResult(null);
            }
        });
    }

    /**
     * Logs in with a login name and password through ACCOUNT_PSD_LOGIN. On success it records the
     * account login type and name, then hands off to onLoginSuccess.
     */
    public static void loginWithAccount(final Activity activity, final String account, final String pwd, final OnResultListener resultListener) {
        DataAnalyzeUtils.track(activity, "startLoginWithAccount");
        DataAnalyzeUtils.chooseLoginType(activity, "0", "account", "0");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", account);
        params.put("password", pwd);
        HttpUtils.request(activity, ApiConstants.ApiPath.ACCOUNT_PSD_LOGIN.getUrl(), params, new HttpCallback<LoginResult2>(LoginResult2.class) {
            @Override
            public void onFailure(int code, String msg) {
                notifyResult(resultListener, -2, msg);
                // Failures are tracked under the same tag, "acount", that onLoginSuccess receives
                // on success.
                DataAnalyzeUtils.loginCallBack(activity, "0", "acount",
                        "0", "0", msg);
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                // The success path, including storing the login type and name, runs only when a
                // listener was given.
                if (resultListener != null) {
                    int loginType = LoginHistoryDialog.LOGIN_TYPE_ACCOUNT;
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.LOGIN_TYPE, loginType);
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.ACCOUNT, account);
                    onLoginSuccess(activity, data, loginType, "acount", account, pwd, resultListener);
                }
            }
        });
    }



    /**
     * Logs in with email and password through EMAIL_LOGIN. Unlike the account and suid variants,
     * it also checks the body code, where only 0 counts as success. It goes ahead without a
     * listener, since onLoginSuccess and notifyResult accept null.
     */
    public static void loginWithEmail(final Activity activity, final String email, final String pwd, final OnResultListener resultListener){
        HashMap<String, Object> params = new HashMap<>();
        params.put("email",email);
        params.put("password", pwd);
        HttpUtils.request(activity, ApiConstants.ApiPath.EMAIL_LOGIN.getUrl(), params, new HttpCallback<LoginResult2>(LoginResult2.class) {
            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                if (data.getCode() == 0) {
                    int userType = ThirdChannel.EMAIL_LOGIN.getValueInt();

                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.LOGIN_TYPE, userType);
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.EMAIL, email);
                    onLoginSuccess(activity,data,userType, ThirdChannel.EMAIL_LOGIN.getTag(), email, pwd, resultListener);
                } else {
                    // A non-zero code is reported as -2 with the code and message joined; for
                    // example, code 1001 and message "fail" give "1001fail".
                    notifyResult(resultListener, -2, data.getCode()+data.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                notifyResult(resultListener, -2, msg);
                DataAnalyzeUtils.loginCallBack(activity, "0", ThirdChannel.EMAIL_LOGIN.getTag(),
                        "0", "0", msg);
            }
        });
    }

    /**
     * Logs in with an suid and password through UN_NAME_LOGIN. On success, and only when a
     * listener is present, it stores the suid login type, the suid and the password before
     * onLoginSuccess runs.
     */
    public static void loginWithUsername(final Activity activity, final String suid, final String pwd, final OnResultListener resultListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("suid", suid);
        params.put("password", pwd);
        HttpUtils.request(activity, ApiConstants.ApiPath.UN_NAME_LOGIN.getUrl(), params, new HttpCallback<LoginResult2>(LoginResult2.class) {
            @Override
            public void onFailure(int code, String msg) {
                notifyResult(resultListener, -2, msg);
                DataAnalyzeUtils.loginCallBack(activity, "0", "suid",
                        "0", "0", msg);
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                if (resultListener != null) {
                    int loginType = LoginHistoryDialog.LOGIN_TYPE_SUID;
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.LOGIN_TYPE, loginType);
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.SUID, suid);
                    ConfigUtil.writeConfig2SharedPreferences(activity, ConfigKeys.SUID_PASSWORD, pwd);

                    onLoginSuccess(activity, data, loginType, "suid", suid, pwd, resultListener);
                }
            }
        });
    }

    /**
     * Starts the interactive third-party sign-in directly, skipping the stored-token attempt that
     * loginWithChannel makes first.
     */
    public static void loginWithThirdChannel(Activity activity, int loginType) {

        ThirdChannel channel = ThirdChannel.create(loginType);
        if (channel == null) {
            Check.check(channel != null, "userType is not support!");
            return;
        }
        LoginManager.loginThird(activity, channel);
    }


    /**
     * Tries to log in silently with a token saved for the channel. For OPPO, or when no token is
     * stored, it returns false and sends nothing. Otherwise it sends THIRD_LOGIN and returns true
     * at once, before any response arrives.
     */
    public static boolean tryAutoThirdLogin(final Activity activity, final ThirdChannel channel) {

        if (channel.getValueInt() == ThirdChannel.OPPO_LOGIN.getValueInt()) {
            return false;
        }

        // Keys are the token prefix plus the channel value, with "openid" and "extra" appended for
        // the other two fields; for example, channel value 5 reads prefix+"5", prefix+"5openid"
        // and prefix+"5extra".
        String tokenKey = ConfigUtil.THIRD_TOKEN_PREFIX + channel.getValueInt();
        String accessToken = ConfigUtil.readConfigFromSharedPreferences(activity
                , tokenKey);
        String openId = ConfigUtil.readConfigFromSharedPreferences(activity,
                tokenKey + "openid");
        String extra = ConfigUtil.readConfigFromSharedPreferences(activity,
                tokenKey + "extra");

        // Only the token decides; a missing openId or extra still leads to a request.
        if (InputValidator.isEmpty(accessToken)) {
            return false;
        }
        // Built once before the request and returned as the response object, prefilled with the
        // channel value, stored token, openId and extra and an empty extraData.
        final LoginResult2 autoLoginResult = CommonUtils.getAutoLoginResult(channel.getValueInt(), accessToken, openId, extra, "");
        DataAnalyzeUtils.chooseLoginType(activity, "0", channel.getTag(), "0");
        HttpUtils.request(activity, ApiConstants.ApiPath.THIRD_LOGIN.getUrl(),
                CommonUtils.getParams(channel.getValueInt(), accessToken, openId, extra),
                new ResponseCallback<LoginResult2>() {
                    @Override
                    public LoginResult2 getResponseResultObject() {
                        return autoLoginResult;
                    }

                    @Override
                    public void onSuccess(LoginResult2 loginResult, boolean isSuccess) {
                        Global.getInstance().setLoginResult(loginResult);
                        if (loginResult.isNeedBindAccount()) {
                            Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
                        }else {
                            // The service is started only for a complete login, not when binding
                            // is still required.
                            ServiceManager.getInstance(activity).startService();
                            Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
                        }
                        DialogNavigator.close(activity);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // A rejected stored token falls back to the interactive sign-in for the
                        // same channel.
                        Log.d(getTag(), "thirdAutoLogin failed start third login");
                        loginThird(activity, channel);
                    }
                });
        return true;
    }

    /**
     * Runs the third-party sign-in for binding rather than for logging in. Cancel and failure are
     * saved as bind results -1 and -2 with type 0. Success passes the third-party result and the
     * current account's token to bindThirdAccount.
     */
    public static void loginThirdForBind(final Activity activity, ThirdChannel channel){
        ThirdController.loginThird(activity, channel, new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel channel) {
                Global.getInstance().saveBindResult(-1, null, 0);
                DialogNavigator.close(activity);
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {
                Global.getInstance().saveBindResult(-2, msg, 0);
                DialogNavigator.close(activity);
            }

            /**
             * 绑定新账号
             */
            @Override
            public void onLoginSucceed(ThirdChannel channel, LoginResult thirdResult) {
                // The login result is read without a null check here; loginByType checks it before
                // reaching this listener.
                bindThirdAccount(activity, channel, channel.getValueInt(), Global.getInstance().getLoginResult().getAccessToken(), thirdResult);
            }
        });
    }

    /**
     * Interactive third-party sign-in that reports through Global.noticeLoginResult. Tourist and
     * email channels return an SDK login result in the "login_result" extra and finish here. Every
     * other channel goes on to the registration check in verifyThirdLogin.
     */
    public static void loginThird(final Activity activity, final ThirdChannel channel) {
        DataAnalyzeUtils.callChooseLoginType(activity, "0", channel.getTag(), "0");
        ThirdController.loginThird(activity, channel, new OnLoginListener() {

            @Override
            public void onLoginCancel(ThirdChannel loginChannel) {
                DataAnalyzeUtils.loginCallBack(activity, "0", loginChannel.getTag(), "0", "0", "cancel");
                Global.getInstance().noticeLoginResult(-1, null);
                DialogNavigator.close(activity);
            }

            @Override
            public void onLoginFailed(ThirdChannel loginChannel, String msg) {
                DataAnalyzeUtils.loginCallBack(activity, "0", loginChannel.getTag(), "0", "0", msg);
                /**
                 * LINE登录失败，清除Token
                 */
                if (loginChannel.getValueInt() == ThirdChannel.LINE.getValueInt()) {
                    ConfigUtil.clearLineToken(activity, Global.getInstance().getGameId());
                }
                Global.getInstance().noticeLoginResult(-2, msg);
                DialogNavigator.close(activity);
            }

            @Override
            public void onLoginSucceed(ThirdChannel loginChannel, LoginResult thirdResult) {
                DataAnalyzeUtils.loginCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
                // The background service starts on any successful sign-in, before the tourist
                // result code or the registration check is looked at.
                ServiceManager.getInstance(activity).startService();
                if (loginChannel == ThirdChannel.TOURIST) {
                    LoginResult2 loginResult = (LoginResult2) thirdResult.getExtra("login_result");
                    // For tourists, a result code of 1 turns the sign-in into a -2 failure, and
                    // that result is not stored.
                    if (loginResult.getCode() == 1) {
                        Global.getInstance().noticeLoginResult(-2, loginResult.getMsg());
                        DialogNavigator.close(activity);
                        return;
                    }
                    Global.getInstance().setLoginResult(loginResult);

                    if (loginResult.isNeedBindAccount()) {
                        Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
                        DialogNavigator.close(activity);
                        return;
                    }

                    DataAnalyzeUtils.track(activity, "g_l_callcheck");

                    // Only the tourist branch saves the suid per game and overwrites userType with
                    // the channel value before reporting success.
                    String suid = loginResult.getSuid();
                    ConfigUtil.saveLoginSuid(activity, Global.getInstance().getGameId(), suid);

                    loginResult.setUserType(loginChannel.getValueInt());
                    Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
                    DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
                    DialogNavigator.close(activity);
                } else {

                    // Email sign-in already returns an SDK login result, so no CHECK_REG request
                    // is made.
                    if (loginChannel == ThirdChannel.EMAIL_LOGIN) {
                        Logger.d("email login not need third check");

                        LoginResult2 loginResult = (LoginResult2) thirdResult.getExtra("login_result");
                        Global.getInstance().setLoginResult(loginResult);
                        /**
                         * 邮箱登陆成功，若不需要绑定，则直接通知上级
                         */
                        if (loginResult.isNeedBindAccount()) {
                            Global.getInstance().noticeLoginResult(3, loginResult.getMsg());
                            DialogNavigator.close(activity);
                            return;
                        }
                        DataAnalyzeUtils.track(activity, "g_l_callcheck");
                        Global.getInstance().noticeLoginResult(0, loginResult.getMsg());
                        DataAnalyzeUtils.loginCheckCallBack(activity, "0", loginChannel.getTag(), "0", "1", "success");
                        DialogNavigator.close(activity);

                    } else {
                        /**
                         * 三方 登录成功回调
                         */
                        verifyThirdLogin(activity, loginChannel, thirdResult);
                    }
                }
            }
        });

    }

    /**
     * Pre-fetches a token for a cached third-party account by sending its stored token, openId and
     * extra to THIRD_LOGIN. Results that arrive after StatusManager reports START_LOGIN are
     * dropped, and failures are ignored. This path never reports an error or closes a dialog.
     */
    public static void autoThirdLogin(final Context context, final AccountInfo account, final ThirdChannel channel) {

        HttpUtils.request(context, ApiConstants.ApiPath.THIRD_LOGIN.getUrl(),
                CommonUtils.getParams(channel.getValueInt(), account.accessToken, account.openId, account.extra)
                , new ResponseCallback<LoginResult2>() {


                    @Override
                    public LoginResult2 getResponseResultObject() {
                        // Unlike the other paths, the account's stored extraData is passed when
                        // prefilling the response object.
                        return CommonUtils.getAutoLoginResult(channel.getValueInt(), account.accessToken, account.openId, account.extra, account.extraData);
                    }

                    @Override
                    public void onSuccess(LoginResult2 loginResult, boolean isSuccess) {

                        if (StatusManager.getInstance().isStatus(LoginStatus.START_LOGIN)) {
                            //已开始登录流程时不再处理预获取结果
                            return;
                        }
                        DataAnalyzeUtils.loginCallBack(context, "0", channel.getTag(), "0", "1", "success");

                        // The pre-token, the login result and the saved session are all updated
                        // before any listener is notified.
                        Global.getInstance().setPreToken(loginResult.getAccessToken());

                        DataAnalyzeUtils.track(context, "g_l_callcheck");
                        Global.getInstance().setLoginResult(loginResult);

                        SessionUtils.saveLoginResult(context, loginResult);
                        // Accounts flagged as cancelled are still stored, but the pre-token
                        // listener is not told about them.
                        if (!loginResult.cancelled) {
                            Log.d(getTag(), "pre token notice cp");
                            Global.getInstance().noticeOnPreTokenListener();
                        } else {
                            Log.d(getTag(), "pre token, this account is cancelation not notice cp");
                        }
                        DataAnalyzeUtils.loginCheckCallBack(context, "0", channel.getTag(), "0", "1", "success");

                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
    }

    /**
     * Tourist pre-login reached from preGetToken and doLogin; the context must be an Activity
     * because of the cast. Cancel and failure are ignored, and success is dropped if the
     * interactive login has already started.
     */
    public static void touristLogin(Context context) {
        ThirdController.loginThird((Activity) context, ThirdChannel.TOURIST, new OnLoginListener() {
            @Override
            public void onLoginCancel(ThirdChannel channel) {

            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String msg) {

            }

            @Override
            public void onLoginSucceed(ThirdChannel channel, final LoginResult thirdResult) {
                if (StatusManager.getInstance().isStatus(LoginStatus.START_LOGIN)) {
                    //已开始登录流程时不再处理预获取结果
                    return;
                }
                DataAnalyzeUtils.loginCallBack(context, "0", channel.getTag(), "0", "1", "success");
                // The SDK result comes from the "login_result" extra; it is stored with userType
                // set to the tourist channel value, saved as the session, and then the pre-token
                // listener is notified.
                LoginResult2 loginResult = (LoginResult2) thirdResult.getExtra("login_result");
                Global.getInstance().setPreToken(loginResult.getAccessToken());

                String gameId = Global.getInstance().getGameId();
                ConfigUtil.saveLoginSuid(context, gameId, loginResult.getSuid());

                loginResult.setUserType(channel.getValueInt());
                DataAnalyzeUtils.track(context, "g_l_callcheck");
                Global.getInstance().setLoginResult(loginResult);

                SessionUtils.saveLoginResult(context, loginResult);
                Global.getInstance().noticeOnPreTokenListener();
                DataAnalyzeUtils.loginCheckCallBack(context, "0", channel.getTag(), "0", "1", "success");

            }
        });
    }


    /**
     * 三方登录绑定
     *
     * @param channel       三方渠道
     * @param type          接口需要传入的渠道号
     */
    public static void bindThirdAccount(final Activity activity, final ThirdChannel channel, final int type, String accessToken, final LoginResult thirdResult) {
        // Binds a third-party identity to the account behind accessToken through THIRD_BIND. It
        // sends the channel type, the account token, the third-party token as cToken and the
        // openId as cUid.
        final String extra = CommonUtils.getThirdLoginExtra(thirdResult);
        HashMap<String, Object> params = new HashMap<>();
        params.put("userType", type);
        params.put("accessToken", accessToken);
        params.put("cToken", thirdResult.getAccessToken());
        params.put("cUid", thirdResult.getOpenId());
        params.put("extra", extra);
        HttpUtils.request(activity, ApiConstants.ApiPath.THIRD_BIND.getUrl(), params
                , new ResponseCallback<LoginResult2>() {
            @Override
            public LoginResult2 getResponseResultObject() {
                return CommonUtils.getAutoLoginResult(thirdResult, type, extra);
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                // On success the bind result is saved with the channel type, while failure here
                // and cancel or failure in loginThirdForBind use type 0.
                CommonUtils.emailSpecial(channel, data, thirdResult);
                // The game's stored config is cleared before the new login result, session and
                // channel data are written, and tourist entries are hidden and removed from the
                // cache for the bound suid.
                ConfigUtil.clear(activity, Global.getInstance().getGameId());
                Global.getInstance().updateLoginResult(data, extra);
                Global.getInstance().saveBindResult(0, data.getMsg(), type);
                CommonUtils.setHideTourist();
                CommonUtils.removeTouristCacheAfterBind(activity, data.getSuid());
                SessionUtils.saveLoginResult(activity, data);
                CommonUtils.saveThirdLoginData(activity, ThirdChannel.create(type), thirdResult, extra);
                Global.getInstance().updateLoginUserCache();
                // The dialog closes only after all stored state has been updated.
                DialogNavigator.close(activity);
            }

            @Override
            public void onFailure(int code, String msg) {
                Global.getInstance().saveBindResult(-2, msg, 0);
                DialogNavigator.close(activity);
            }
        });
    }
}
