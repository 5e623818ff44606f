/*
 * Opens the configured logout URL in a JavaScript-enabled WebView and exposes an HgWeb object to
 * the page. When the page calls deleteAccount, the call moves to the UI thread and the stored
 * login's access token is sent to the delete-account API. On success the activity clears the
 * stored login, returns RESULT_OK and finishes; a failure only shows the message. With no URL
 * configured, the activity finishes at once.
 */
package com.ralsatec.global;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralsatec.global.common.BindMessage;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.ApiResponse;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.HttpCallback;
import com.ralsatec.global.utils.HttpUtils;

import java.util.HashMap;

/**
 * 注销账号页面：网页按钮调用 window.HgWeb.deleteAccount()，注销成功后返回 RESULT_OK。
 */
public class CustomWebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = Global.getInstance().getLogoutUrl();
        // Without a URL there is nothing to show, so the activity closes before creating the
        // WebView, leaving webView null for the later callbacks.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new HgWeb(), "HgWeb");
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void deleteAccount() {
        LoginResult2 loginResult = Global.getInstance().getLoginResult();
        if (loginResult == null) {
            Toast.makeText(this, BindMessage.LOGIN_FIRST.getMessage(this), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", loginResult.getAccessToken());
        HttpUtils.request(this, ApiConstants.ApiPath.DELETE_ACCOUNT.getPath(), params, new HttpCallback<ApiResponse>(ApiResponse.class) {
            @Override
            public void onSuccess(ApiResponse result, boolean isSuccess) {
                // setResult runs before finish, so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                Global.getInstance().setLoginResult(null);
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(CustomWebActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 提供给网页的接口（在 WebView 的线程调用）
     */
    public class HgWeb {
        @JavascriptInterface
        public void deleteAccount() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomWebActivity.this.deleteAccount();
                }
            });
        }
    }
}
