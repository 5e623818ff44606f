/*
 * Game-facing singleton entry point. It stores the game's callback listeners, holds back startup
 * until the player has agreed once to the user agreement, and passes init, login, logout, payment
 * and role events on to SdkManager and SdkHttpApi. Listener fields are volatile, and each callback
 * reads its field once into a local before the null check, so a listener may be swapped from any
 * thread and the one present at delivery time is called. Init and pay results are posted to the UI
 * thread through UiDispatcher; the agreement, login-forbidden and exit callbacks run on the
 * calling thread.
 */
package com.ralsatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.SdkInfo;
import com.ralsatec.bean.SwitchInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.dialog.TipsDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.listener.IExitListener;
import com.ralsatec.listener.IIdentifyLoginListener;
import com.ralsatec.listener.IIdentifyOnlineListener;
import com.ralsatec.listener.IIdentifyPayListener;
import com.ralsatec.listener.IInitListener;
import com.ralsatec.listener.IKickListener;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.listener.IProtocolListener;
import com.ralsatec.listener.ISdkListener;
import com.ralsatec.listener.ISwitchAccountListener;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.ResUtils;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.UiDispatcher;

/**
 * 游戏调用的SDK入口
 */
public class RalsaTec {

    private static final String TAG = "frameLib.RalsaTec";

    /**
     * The agreement flag lives in this private preferences file. This class only ever writes true
     * to it, so once the player agrees the prompt does not return.
     */
    private static final String PREFS_NAME = "ralsatec_sdk";
    private static final String KEY_PROTOCOL_AGREED = "protocol_agreed";

    private volatile static RalsaTec instance;

    /**
     * The init, pay, exit and protocol listeners have no getter and are called only from inside
     * this class; the rest can also be read through their getters.
     */
    private volatile IKickListener kickListener;
    private volatile IKickListener channelAccountOffLineListener;
    private volatile IProtocolListener protocolListener;
    private volatile IInitListener initListener;
    private volatile ILoginListener loginListener;
    private volatile ISwitchAccountListener switchAccountListener;
    private volatile ILogoutListener logoutListener;
    private volatile IPayListener payListener;
    private volatile IExitListener exitListener;
    private volatile IIdentifyOnlineListener identifyOnlineListener;
    private volatile IIdentifyLoginListener identifyLoginListener;
    private volatile IIdentifyPayListener identifyPayListener;

    /**
     * Double-checked lazy singleton: the volatile instance field makes the fully constructed
     * object visible to threads that skip the lock.
     */
    public static RalsaTec getInstance() {
        if (instance == null) {
            synchronized (RalsaTec.class) {
                if (instance == null) {
                    instance = new RalsaTec();
                }
            }
        }
        return instance;
    }

    private RalsaTec() {
    }

    /**
     * 记录游戏Activity，未同意过用户协议时弹出协议提示，已同意则直接回调协议监听
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
        SdkManager.getInstance().setActivity(activity);
        // The protocol listener must be set before this call. On the agreed path it is called
        // right here, and with no listener the agreement is only logged and never replayed later.
        if (isProtocolAgreed(activity)) {
            Log.d(TAG, "protocol agreed before");
            notifyProtocolAgreed();
            return;
        }
        showProtocolDialog(activity);
    }

    /**
     * Reads false when the file or key is absent, so a fresh install or cleared app data shows the
     * prompt.
     */
    private boolean isProtocolAgreed(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PROTOCOL_AGREED, false);
    }

    /**
     * Agreeing stores the flag and then notifies. Refusing finishes the Activity without storing
     * anything, so the prompt appears again on the next onCreate.
     */
    private void showProtocolDialog(final Activity activity) {
        TipsDialog dialog = new TipsDialog(activity);
        dialog.setTitleText(ResUtils.getString(activity, "hu_text_protocol_title"));
        dialog.setMessageText(ResUtils.getString(activity, "hu_text_protocol_message"));
        dialog.setConfirmButton(ResUtils.getString(activity, "hu_text_protocol_agree"), new TipsDialog.OnConfirmListener() {
            @Override
            public void onConfirm(TipsDialog d) {
                Log.d(TAG, "protocol agree");
                d.dismiss();
                SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(KEY_PROTOCOL_AGREED, true);
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold true, so a later isProtocolAgreed in this process sees it.
                editor.apply();
                notifyProtocolAgreed();
            }
        });
        dialog.setCancelButton(ResUtils.getString(activity, "hu_text_protocol_refuse"), new TipsDialog.OnConfirmListener() {
            @Override
            public void onConfirm(TipsDialog d) {
                Log.d(TAG, "protocol refuse");
                d.dismiss();
                activity.finish();
            }
        });
        dialog.show();
    }

    /**
     * Runs on whichever thread called onCreate or handled the dialog button; it is not posted
     * through UiDispatcher.
     */
    private void notifyProtocolAgreed() {
        IProtocolListener listener = protocolListener;
        if (listener != null) {
            listener.onAgree();
        } else {
            Log.w(TAG, "protocol listener is null");
        }
    }

    /**
     * Returns this so calls can be chained. Only the kick, init, login, switch-account, logout and
     * pay setters do this; the others return void.
     */
    public RalsaTec setKickListener(IKickListener kickListener) {
        this.kickListener = kickListener;
        return this;
    }

    public IKickListener getKickListener() {
        return kickListener;
    }

    public void setProtocolListener(IProtocolListener protocolListener) {
        this.protocolListener = protocolListener;
    }

    public void setChannelAccountOffLineListener(IKickListener listener) {
        this.channelAccountOffLineListener = listener;
    }

    public IKickListener getChannelAccountOffLineListener() {
        return channelAccountOffLineListener;
    }

    public void setIdentifyOnlineListener(IIdentifyOnlineListener listener) {
        this.identifyOnlineListener = listener;
    }

    public IIdentifyOnlineListener getIdentifyOnlineListener() {
        return identifyOnlineListener;
    }

    public void setIdentifyLoginListener(IIdentifyLoginListener listener) {
        this.identifyLoginListener = listener;
    }

    public IIdentifyLoginListener getIdentifyLoginListener() {
        return identifyLoginListener;
    }

    public void setIdentifyPayListener(IIdentifyPayListener listener) {
        this.identifyPayListener = listener;
    }

    public IIdentifyPayListener getIdentifyPayListener() {
        return identifyPayListener;
    }

    public RalsaTec setInitListener(IInitListener initListener) {
        this.initListener = initListener;
        return this;
    }

    public RalsaTec setLoginListener(ILoginListener loginListener) {
        this.loginListener = loginListener;
        return this;
    }

    public ILoginListener getLoginListener() {
        return loginListener;
    }

    public RalsaTec setSwitchAccountListener(ISwitchAccountListener switchAccountListener) {
        this.switchAccountListener = switchAccountListener;
        return this;
    }

    public ISwitchAccountListener getSwitchAccountListener() {
        return switchAccountListener;
    }

    public RalsaTec setLogoutListener(ILogoutListener logoutListener) {
        this.logoutListener = logoutListener;
        return this;
    }

    public ILogoutListener getLogoutListener() {
        return logoutListener;
    }

    public RalsaTec setPayListener(IPayListener payListener) {
        this.payListener = payListener;
        return this;
    }

    public void setExitListener(IExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * 初始化。结果在UI线程回调 IInitListener；一次初始化只回调一次成功。
     */
    public void init(final Activity activity) {
        Log.d(TAG, "init");
        // Each call builds a new listener with its own succeeded flag, so the single-success guard
        // applies per init call, not across calls.
        SdkHttpApi.getInstance().init(activity, new ISdkListener() {
            // 缓存的初始化结果和网络结果可能各回调一次成功
            private boolean succeeded;

            @Override
            public void onSuccess(SdkInfo sdkInfo) {
                // Check and set share the listener's own monitor, so two success callbacks on
                // different threads cannot both pass. The UI posting stays outside the lock.
                synchronized (this) {
                    if (succeeded) {
                        Log.d(TAG, "init success already reported");
                        return;
                    }
                    succeeded = true;
                }
                UiDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "init success");
                        // 老用户提前获取登录结果
                        SdkManager.getInstance().startPreLogin(activity);
                        // Pre-login starts before the game hears of success. The init listener is
                        // read when the Runnable runs, not when the result arrived.
                        IInitListener listener = initListener;
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onFailed(int code, final String msg) {
                // Failure only reads the flag and never sets it. Every failure before a success is
                // forwarded, and a success that follows failures is still reported once.
                synchronized (this) {
                    if (succeeded) {
                        Log.d(TAG, "init failed after success, code:" + code + ",msg:" + msg);
                        return;
                    }
                }
                // For example, code 500 with msg "timeout" becomes "code:500,msg:timeout", which
                // is the only text the game receives.
                final String error = "code:" + code + ",msg:" + msg;
                UiDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "init failed " + error);
                        IInitListener listener = initListener;
                        if (listener != null) {
                            listener.onFailed(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * 登录，登录禁用时直接回调失败
     */
    public void login(Activity activity) {
        Log.d(TAG, "login");
        SdkInfo sdkInfo = SdkManager.getInstance().getSdkInfo();
        // A null SdkInfo skips the forbidden check entirely, so login goes ahead.
        if (sdkInfo != null) {
            SwitchInfo forbiddenLogin = sdkInfo.getForbiddenLogin();
            if (forbiddenLogin != null && forbiddenLogin.isOn()) {
                // An empty or null tip falls back to the fixed English text. For example, a switch
                // that is on with tip "" fails with "login is forbidden".
                String tip = TextUtils.isEmpty(forbiddenLogin.getTip()) ? "login is forbidden" : forbiddenLogin.getTip();
                Log.d(TAG, "login forbidden: " + tip);
                ILoginListener listener = loginListener;
                if (listener != null) {
                    // This failure is delivered synchronously on the caller's thread, unlike init
                    // and pay results.
                    listener.onFailed(tip);
                }
                return;
            }
        }
        SdkManager.getInstance().login(activity);
    }

    /**
     * 注销：清除当前用户后回调 ILogoutListener
     */
    public void logout(Activity activity) {
        Log.d(TAG, "logout");
        SdkManager.getInstance().logout(activity);
    }

    /**
     * 支付。roleInfo 可以为空，此时订单不带角色信息。
     */
    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        Log.d(TAG, "pay");
        // Every result passed to this callback, including the two local checks below, is posted to
        // the UI thread rather than delivered inline.
        final IPayListener callback = new UiPayListener();
        if (orderInfo == null) {
            // With no order there is no cpOrderId, so the failure carries an empty id.
            callback.onFailed("", "order info is null");
            return;
        }
        String cpOrderId = orderInfo.getCpOrderId();
        UserInfo userInfo = SdkManager.getInstance().getUserInfo();
        // The request needs the current user's token, so with no user it is never sent and the
        // order id is echoed in the failure.
        if (userInfo == null) {
            Log.d(TAG, "pay but not logged in");
            callback.onFailed(cpOrderId, "not logged in");
            return;
        }
        // A null roleInfo is only logged here and is passed to SdkHttpApi unchanged.
        if (roleInfo == null) {
            Log.d(TAG, "pay without role info");
        }
        SdkHttpApi.getInstance().pay(activity, orderInfo, roleInfo, userInfo.getToken(), callback);
    }

    /**
     * 把支付结果转到UI线程回调游戏设置的 IPayListener
     */
    private class UiPayListener implements IPayListener {

        /**
         * Each callback reads payListener when its Runnable runs. A listener replaced in between
         * receives the result; if the listener was cleared, nothing is called.
         */
        @Override
        public void onSuccess(final String ufOrderId, final String cpOrderId, final String goodsId) {
            UiDispatcher.runOnUi(new Runnable() {
                @Override
                public void run() {
                    IPayListener listener = payListener;
                    if (listener != null) {
                        listener.onSuccess(ufOrderId, cpOrderId, goodsId);
                    }
                }
            });
        }

        @Override
        public void onFailed(final String cpOrderId, final String error) {
            UiDispatcher.runOnUi(new Runnable() {
                @Override
                public void run() {
                    IPayListener listener = payListener;
                    if (listener != null) {
                        listener.onFailed(cpOrderId, error);
                    }
                }
            });
        }

        @Override
        public void onCancel(final String cpOrderId) {
            UiDispatcher.runOnUi(new Runnable() {
                @Override
                public void run() {
                    IPayListener listener = payListener;
                    if (listener != null) {
                        listener.onCancel(cpOrderId);
                    }
                }
            });
        }
    }

    /**
     * 进入游戏：提交角色（类型1）并上报角色在线
     */
    public void enterGame(Activity activity, RoleInfo roleInfo) {
        Log.d(TAG, "enterGame");
        // Without role info nothing is reported. The submit type codes are 1 here, 2 in
        // createNewRole and 3 in roleLevelUp.
        if (roleInfo == null) {
            Log.d(TAG, "enterGame without role info, skip role report");
            return;
        }
        // The submit is sent before the online report. Neither needs a logged-in user, unlike the
        // create-role report.
        SdkHttpApi.getInstance().submitRole(activity, roleInfo, 1);
        SdkHttpApi.getInstance().reportRoleOnline(activity, roleInfo);
    }

    /**
     * 创建角色：提交角色（类型2）并上报创角
     */
    public void createNewRole(Activity activity, RoleInfo roleInfo) {
        Log.d(TAG, "createNewRole");
        if (roleInfo == null) {
            Log.d(TAG, "createNewRole without role info, skip role report");
            return;
        }
        // The role submit is sent even when no user is logged in; only the create-role report
        // below needs the user's token.
        SdkHttpApi.getInstance().submitRole(activity, roleInfo, 2);
        UserInfo userInfo = SdkManager.getInstance().getUserInfo();
        if (userInfo == null) {
            Log.d(TAG, "createNewRole but not logged in, skip create role report");
            return;
        }
        SdkHttpApi.getInstance().reportCreateRole(activity, roleInfo.getRoleName(), userInfo.getToken());
    }

    /**
     * 角色升级：提交角色（类型3）并上报等级
     */
    public void roleLevelUp(Activity activity, RoleInfo roleInfo) {
        Log.d(TAG, "roleLevelUp");
        if (roleInfo == null) {
            Log.d(TAG, "roleLevelUp without role info, skip role report");
            return;
        }
        SdkHttpApi.getInstance().submitRole(activity, roleInfo, 3);
        // The level is sent as the raw String from RoleInfo, with no parsing here.
        SdkHttpApi.getInstance().reportLevelEvent(activity, roleInfo.getRoleLevel());
    }

    /**
     * 本渠道没有退出框，由游戏显示自己的退出框
     */
    public boolean isChannelHasExitDialog() {
        return false;
    }

    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        // Success is reported synchronously, with no dialog or cleanup. With no exit listener the
        // call only logs.
        IExitListener listener = exitListener;
        if (listener != null) {
            listener.onSuccess();
        } else {
            Log.w(TAG, "exit listener is null");
        }
    }

    public int getChannelId() {
        // The channel id comes from AppInitializer and is not stored in this class.
        return AppInitializer.getInstance().getChannelId();
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged orientation:" + newConfig.orientation);
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
        // Only onResume, onActivityResult, onStop and onDestroy reach DialogNavigator; the other
        // lifecycle hooks here only log.
        DialogNavigator.onResume(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        DialogNavigator.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
        DialogNavigator.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
        DialogNavigator.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
    }
}
