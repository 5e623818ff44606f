/*
 * Hosts a web-based game inside a WebView and connects it to the RalsaTec SDK for init, login,
 * payment, role reporting and exit. onCreate registers every SDK listener before forwarding
 * onCreate to the SDK. The protocol listener starts init, init success starts login, and login
 * success loads the game page for the returned uid. The page then calls back through the JSAPI
 * object to report roles and start payments, and both use the shared mRoleInfo and uid fields.
 * Every other lifecycle callback calls the superclass first and then forwards the same event to
 * the SDK.
 */
package com.belnetia.cy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.AdSdk;
import com.ralsatec.RalsaTec;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.listener.IAdBannerListener;
import com.ralsatec.listener.IAdVideoListener;
import com.ralsatec.listener.IExitListener;
import com.ralsatec.listener.IInitListener;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.listener.ISwitchAccountListener;

public class MainActivity extends Activity {

    private static String LOG_TAG = "sy_game";
    /**
     * Starts null and is replaced with a new object on each JS role call. Login success, pay and
     * the JS bridge methods pass whatever it holds at that moment to the SDK.
     */
    private RoleInfo mRoleInfo;
    private TextView mTvMsg;
    private Activity mActivity;
    /**
     * Set on login success and cleared to "" on logout. pay treats null or empty as not logged in.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored so the listener callbacks and the JS bridge class can pass the activity to the
        // SDK.
        mActivity = this;
        initUI();
        // Listeners are attached here, before the SDK's own onCreate is forwarded below.
        initListener();

        RalsaTec.getInstance().onCreate(this);
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Only finds the view; loadView configures and loads it later, so this must run before any
        // login succeeds.
        webView = findViewById(R.id.game);
    }


    private void initListener() {

        //注意：kickListener和protocolListener要放在其他相关接口的最前面；
        RalsaTec.getInstance().setKickListener((code,msg) -> {
            // Only code 0 triggers a new login. It is posted to the UI thread because the callback
            // thread is not guaranteed. Other codes are ignored.
            if (code == 0 ){
                runOnUiThread(() -> RalsaTec.getInstance().login(MainActivity.this)  );
            }
        }).setProtocolListener(() -> RalsaTec.getInstance().init(mActivity));
        // The video and banner ad callbacks only write log lines and change no state.
        AdSdk.getInstance().setAdVideoListener(new IAdVideoListener() {
            @Override
            public void onPlayComplete() {
                Log.d("plugin", "播放完成");
            }

            @Override
            public void onPlayFailed(String msg) {
                Log.e("plugin", "播放失败，msg --> " + msg);
            }

            @Override
            public void onClicked() {
                Log.d("plugin", "被点击");
            }

            @Override
            public void onClosed() {
                Log.d("plugin", "被关闭");
            }
        });

        AdSdk.getInstance().setAdBannerListener(new IAdBannerListener() {
            @Override
            public void onShowSuccess(String msg) {
                Log.d("plugin", "onShowSuccess");
            }

            @Override
            public void onShowFailed(String msg) {
                Log.d("plugin", "onShowFailed");
            }

            @Override
            public void onClicked() {
                Log.d("plugin", "onClicked");
            }

            @Override
            public void onClosed() {
                Log.d("plugin", "onClosed");
            }
        });

        RalsaTec.getInstance().setInitListener(new IInitListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "init onSuccess");

                showMsg("初始化成功\n");

                //初始化成功以后去获取用户登陆信息
                RalsaTec.getInstance().login(MainActivity.this);
            }

            @Override
            public void onFailed(String error) {
                Log.d(LOG_TAG, "init onFailed:" + error);
                showMsg("初始化失败 " + error + "\n");
            }
        }).setLoginListener(new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {

                // 登陆后，进入游戏。游戏角色改变通知
                RalsaTec.getInstance().enterGame(mActivity, mRoleInfo);

                showMsg("登录成功\n" + getUserInfoContent(userInfo) + "\n");
                uid = userInfo.getUid();
                // The uid is appended as the last query parameter, e.g. uid "42" ends the URL with
                // "&uid=42". Each login success reloads the page through loadView.
                String url = "https://sdkapi.gameplatform.example/api/sdk/chuangqi_shenyanggame.php?a=index&uid="+uid;
                loadView(url);
            }

            @Override
            public void onFailed(String error) {
                showMsg("登录失败 " + error + "\n");
            }

            @Override
            public void onCancel() {
                showMsg("登录取消\n");
            }
        }).setSwitchAccountListener(new ISwitchAccountListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Switching accounts only shows a message; it does not update uid or reload the
                // page.
                showMsg("切换账号成功\n" + getUserInfoContent(userInfo) + "\n");
            }

            @Override
            public void onFailed(String error) {
                showMsg("切换账号失败 " + error + "\n");
            }

            @Override
            public void onCancel() {
                showMsg("切换账号取消\n");
            }
        }).setLogoutListener(new ILogoutListener() {
            @Override
            public void onSuccess() {
                showMsg("注销成功\n");
                // Clearing uid makes the TextUtils.isEmpty guard in pay reject any later payment
                // until the next login.
                uid="";
            }

            @Override
            public void onFailed(String error) {
                showMsg("注销失败 " + error + "\n");
            }
        }).setPayListener(new IPayListener() {
            @Override
            public void onSuccess(String ufOrderId, String cpOrderId, String goodsId) {
                showMsg("支付成功\n融合订单id:" + ufOrderId + "\n游戏订单id:" + cpOrderId + "\n");
            }

            @Override
            public void onFailed(String cpOrderId, String error) {
                showMsg("支付失败\n游戏订单id:" + cpOrderId + "\n原因：" + error + "\n");
            }

            @Override
            public void onCancel(String cpOrderId) {
                showMsg("支付取消\n");
            }
        }).setExitListener(new IExitListener() {
            @Override
            public void onSuccess() {
                // Finishes the activity and then ends the whole process with status 0.
                finish();
                System.exit(0);
            }

            @Override
            public void onFailed(String error) {
                showMsg("退出失败\n");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RalsaTec.getInstance().onConfigurationChanged(this, newConfig);
    }

    /**
     * Entry point for the page's googlepay call. Without a logged-in uid it returns before any
     * order is built. Otherwise it copies the three strings into a new OrderInfo and sends it with
     * the current role.
     */
    public void pay(String sku,String cpOrderId,String exts) {
        if (TextUtils.isEmpty(uid)){
            showMsg("当前未登录，请登录后再进行此操作\n");
            return;
        }
        Log.d(LOG_TAG, "pay");
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setCpOrderId(cpOrderId);
        orderInfo.setGoodsId(sku);
        orderInfo.setExtraParams(exts);
        RalsaTec.getInstance().pay(mActivity, orderInfo, mRoleInfo);
    }

    private void exit() {
        // If the channel supplies its own exit dialog, the SDK exit is called directly. Otherwise
        // this class shows its own confirmation, and only the positive button reaches the SDK.
        // "繼續玩" has no listener, so it just closes the dialog.
        if (RalsaTec.getInstance().isChannelHasExitDialog()) {
            RalsaTec.getInstance().exit(mActivity);
        } else {
            //如果渠道没有退出框，要由游戏显示退出框
            new AlertDialog.Builder(mActivity)
                    .setTitle("退出").setMessage("確定退出遊戲？")
                    .setCancelable(true)
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //渠道需要客户Activity的上下文进行退出操作
                            RalsaTec.getInstance().exit(mActivity);
                        }
                    })
                    .setNeutralButton("繼續玩", null)
                    .show();
        }
    }

    /**
     * Builds a fresh RoleInfo each call. Only the five arguments vary; every other field gets the
     * same fixed value on each call.
     */
    public void initRoleInfoData(String roleId, String roleName, String serverId,String serverName,String roleLevel){
        mRoleInfo = new RoleInfo();
        mRoleInfo.setRoleId(roleId);
        mRoleInfo.setRoleName(roleName);
        mRoleInfo.setServerId(serverId);
        mRoleInfo.setServerName(serverName);
        mRoleInfo.setRoleLevel(roleLevel);
        mRoleInfo.setVipLevel("0");
        mRoleInfo.setRoleBalance("1");
        mRoleInfo.setPartyName("1");
        // Creation time is taken in whole seconds at the moment of each call, e.g. 1700000000123
        // ms becomes "1700000000". It therefore changes every time the role is rebuilt.
        mRoleInfo.setRoleCreateTime(String.valueOf(System.currentTimeMillis() / 1000));
        mRoleInfo.setPartyId("33");
        mRoleInfo.setRoleGender("女");
        mRoleInfo.setRolePower("25");
        mRoleInfo.setPartyRoleId("6");
        mRoleInfo.setPartyRoleName("堂主");
        mRoleInfo.setProfessionId("4");
        mRoleInfo.setProfession("刺客");
        mRoleInfo.setFriendList("无");
    }

    /**
     * Same shape as initRoleInfoData, but every field, including id, name, server and level, is a
     * fixed value.
     */
    private void initRoleInfo() {
        mRoleInfo = new RoleInfo();
        mRoleInfo.setRoleId("3333");
        mRoleInfo.setRoleName("灭霸King");
        mRoleInfo.setServerId("100");
        mRoleInfo.setServerName("混沌漩涡");
        mRoleInfo.setRoleLevel("6");
        mRoleInfo.setVipLevel("6");
        mRoleInfo.setRoleBalance("3680");
        mRoleInfo.setPartyName("光明顶");
        mRoleInfo.setRoleCreateTime(String.valueOf(System.currentTimeMillis() / 1000));
        mRoleInfo.setPartyId("33");
        mRoleInfo.setRoleGender("女");
        mRoleInfo.setRolePower("25");
        mRoleInfo.setPartyRoleId("6");
        mRoleInfo.setPartyRoleName("堂主");
        mRoleInfo.setProfessionId("4");
        mRoleInfo.setProfession("刺客");
        mRoleInfo.setFriendList("无");
    }


    @Override
    public void onStart() {
        super.onStart();
        RalsaTec.getInstance().onStart(this);
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        RalsaTec.getInstance().onPause(this);
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        RalsaTec.getInstance().onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        RalsaTec.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        RalsaTec.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
        RalsaTec.getInstance().onStop(this);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        RalsaTec.getInstance().onDestroy(this);
    }

    @Override
    public void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();
        RalsaTec.getInstance().onRestart(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RalsaTec.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 提示信息，目前只记录日志，不在界面显示
     */
    private void showMsg(final String info) {
        Log.d(LOG_TAG, "showMsg");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 用户信息内容
     */
    public static String getUserInfoContent(UserInfo userInfo) {
        // A null user yields "" rather than an exception. Otherwise it returns four
        // newline-separated lines, with the SDK's channel id last and no trailing newline, which
        // is why callers append "\n".
        if (userInfo == null) {
            return "";
        }
        Log.d("TAGTAG", "token received");
        return "uid=" + userInfo.getUid() + "\n"
                + "username=" + userInfo.getUsername() + "\n"
                + "token=" + userInfo.getToken() + "\n"
                + "渠道id=" + RalsaTec.getInstance().getChannelId();
    }

    public static String getRoleInfoContent(RoleInfo roleInfo) {
        if (roleInfo == null) {
            return "";
        }
        // Seventeen fields, one per line, with no trailing newline after friendList.
        return "roleId=" + roleInfo.getRoleId() + "\n"
                + "roleName=" + roleInfo.getRoleName() + "\n"
                + "serverId=" + roleInfo.getServerId() + "\n"
                + "serverName=" + roleInfo.getServerName() + "\n"
                + "roleLevel=" + roleInfo.getRoleLevel() + "\n"
                + "vipLevel=" + roleInfo.getVipLevel() + "\n"
                + "roleBalance=" + roleInfo.getRoleBalance() + "\n"
                + "partyName=" + roleInfo.getPartyName() + "\n"
                + "roleCreateTime=" + roleInfo.getRoleCreateTime() + "\n"
                + "partyId=" + roleInfo.getPartyId() + "\n"
                + "roleGender=" + roleInfo.getRoleGender() + "\n"
                + "rolePower=" + roleInfo.getRolePower() + "\n"
                + "partyRoleId=" + roleInfo.getPartyRoleId() + "\n"
                + "partyRoleName=" + roleInfo.getPartyRoleName() + "\n"
                + "professionId=" + roleInfo.getProfessionId() + "\n"
                + "profession=" + roleInfo.getProfession() + "\n"
                + "friendList=" + roleInfo.getFriendList();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behavior, so back never closes the activity directly; it
        // always goes through the exit flow.
        exit();
    }
	public WebView webView;
    public WebSettings webSettings;
    /**
     * Runs on each login success. It reapplies all settings, installs new clients and the JSAPI
     * bridge, and then loads the URL.
     */
    public void loadView(String url){
        //WebView加载web资源
        Toast.makeText(MainActivity.this,"遊戲在加載中...", Toast.LENGTH_LONG).show();

        // On KITKAT and later, images load automatically from the start. Older versions start with
        // it off, and onPageFinished turns it on after the page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.requestFocusFromTouch();
        webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // 支持DOM storage API for HTML5
        webSettings.setDomStorageEnabled(true);
        // 支持javascript
        webSettings.setJavaScriptEnabled(true);
        // 告诉WebView启用图片加载功能--false为允许网页图片加载，默认就是false
        webSettings.setBlockNetworkImage(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 支持变焦
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);// 不使用内置缩放控件
        webSettings.setDatabaseEnabled(true);
        String dbName = "/webcachepath";
        // The same directory under the app's files dir, ending in "/webcachepath", is used for
        // both the web database and the app cache.
        String path = getFilesDir().getAbsolutePath() + dbName;
        webSettings.setDatabasePath(path);
        webSettings.setAppCachePath(path);
        webSettings.setAppCacheEnabled(true);
        // 5.0起 https 页面不加载 http 内容，JSAPI 不给网络上可篡改的脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On LOLLIPOP and later, an https page cannot pull in http resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Exposes the inner class to page scripts as window.JSAPI. Only its @JavascriptInterface
        // methods are callable from the page.
        webView.addJavascriptInterface(new JavaScriptJSApi(), "JSAPI");
        // Taken from the login URL once per loadView call and captured by the URL filter below.
        final String gameHost = Uri.parse(url).getHost();

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Shows a dialog whose only button cancels the failing request through the
                // handler.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("SSL Cert Invalid");
                builder.setNegativeButton("cancel",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            //指定页面加载完加载图片
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                //隐藏加载 可以自己定义加载页面；
                findViewById(R.id.loginBG).setVisibility(View.GONE);

                webView.getSettings().setLoadsImagesAutomatically(true);
                Log.e("tag","加载地址:"+url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有游戏自己的 https 页面在本 WebView（带 JSAPI）中打开，其他页面和协议不加载
                Uri uri = Uri.parse(url);
                // Returning false lets this WebView load the URL; returning true blocks it. For
                // example, https on gameHost loads, http on gameHost is blocked, and https on any
                // other host is blocked. A URL with no host fails equals, so it is blocked.
                if ("https".equals(uri.getScheme()) && gameHost.equals(uri.getHost())) {
                    return false;
                }

                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Replaces the WebView's default user agent with a fixed string for every request.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36");

        webView.loadUrl(url);
    }

    //以下是Js调用的本地方法
    public final class JavaScriptJSApi {
        /**
         * 发起GooglePay
         */
        @JavascriptInterface
        public void googlepay(String sku,String cpOrderId,String exts, String roleId, String serverId, String level) {
            Log.d(LOG_TAG, "roleId=" + roleId + " serverId=" + serverId + " level=" + level);
            Log.d(LOG_TAG, "sku=" + sku + " cpOrderId=" + cpOrderId+" ext="+exts);
                // The role arguments are only logged. pay uses sku, cpOrderId and exts, and takes
                // the role from mRoleInfo as set by the last enterGame, createRole or
                // createRoleLevel call.
                pay(sku,cpOrderId,exts);
        }
        //进入游戏
        @JavascriptInterface
        public void enterGame(String roleId, String serverId, String level,String roleName,String serverName){
            Log.d(LOG_TAG, "roleId=" + roleId + " serverId=" + serverId + " level=" + level);
            // The JS order (roleId, serverId, level, roleName, serverName) is rearranged here to
            // match initRoleInfoData's (roleId, roleName, serverId, serverName, level).
            initRoleInfoData(roleId,roleName,serverId,serverName,level);
            // 登陆后，进入游戏。游戏角色改变通知
            RalsaTec.getInstance().enterGame(mActivity, mRoleInfo);
        }
        //创建角色
        @JavascriptInterface
        public void createRole(String roleId, String serverId, String level,String roleName,String serverName){
            Log.d(LOG_TAG, "roleId=" + roleId + " serverId=" + serverId + " level=" + level);
            initRoleInfoData(roleId,roleName,serverId,serverName,level);
            // Same rebuild as enterGame, but reported to the SDK as a newly created role.
            RalsaTec.getInstance().createNewRole(mActivity, mRoleInfo);
        }
        //角色升级
        @JavascriptInterface
        public void createRoleLevel(String roleId, String serverId, String level,String roleName,String serverName){
            Log.d(LOG_TAG, "roleId=" + roleId + " serverId=" + serverId + " level=" + level);
            initRoleInfoData(roleId,roleName,serverId,serverName,level);
            // Same rebuild again, reported as a level-up with the level passed from the page.
            RalsaTec.getInstance().roleLevelUp(mActivity, mRoleInfo);
        }
    }

}
