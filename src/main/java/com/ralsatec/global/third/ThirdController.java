/*
 * Starts a login for a channel and reports the outcome through the given OnLoginListener. A
 * tourist login sends the device id to the account server and passes its LoginResult2 back inside
 * a LoginResult. An email login opens EmailLoginDialog with the listener in its params, so that
 * dialog does the reporting. Any other channel is checked with isSupport and then handed to the
 * sign-in SDK by its tag. channel must be non-null, because its tag is logged first.
 */
package com.ralsatec.global.third;

import android.app.Activity;

import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.httplibrary.ResponseCallback;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.email.EmailLoginDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.standin.SignInStandIn;

import java.util.HashMap;

/**
 * 三方登录入口: tourist asks the account server, email opens the email login dialog, the other
 * channels go to their sign-in SDK.
 */
public class ThirdController {

    public static void loginThird(final Activity activity, final ThirdChannel channel, final OnLoginListener listener) {
        Logger.d("ThirdController.loginThird " + channel.getTag());
        if (channel == ThirdChannel.TOURIST) {
            touristLogin(activity, listener);
        } else if (channel == ThirdChannel.EMAIL_LOGIN) {
            DialogNavigator.ParamsBuilder<String, Object> params = DialogNavigator.newParams();
            params.put("key_overlay", true);
            params.put("login_listener", listener);
            DialogNavigator.showDialog(activity, EmailLoginDialog.class, params, false);
        } else if (!channel.isSupport()) {
            // Fails at once with a message built from the tag, for example "line login is not
            // supported".
            listener.onLoginFailed(channel, channel.getTag() + " login is not supported");
        } else {
            SignInStandIn.signIn(activity, channel.getTag(), new SignInStandIn.Callback() {
                @Override
                public void onSuccess(String openId, String token) {
                    // The SDK's token and open id go straight into the result; nothing is sent to
                    // the account server on this path.
                    LoginResult result = new LoginResult(channel);
                    result.setAccessToken(token);
                    result.setOpenId(openId);
                    listener.onLoginSucceed(channel, result);
                }

                @Override
                public void onCancel() {
                    listener.onLoginCancel(channel);
                }

                @Override
                public void onFailed(String msg) {
                    listener.onLoginFailed(channel, msg);
                }
            });
        }
    }

    /**
     * The server's reply travels under the extra "login_result".
     */
    private static void touristLogin(Activity activity, final OnLoginListener listener) {
        final ThirdChannel channel = ThirdChannel.TOURIST;
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", HttpUtils.getDeviceId(activity));
        HttpUtils.request(activity, ApiConstants.ApiPath.TOURIST.getUrl(), params, new ResponseCallback<LoginResult2>() {
            @Override
            public LoginResult2 getResponseResultObject() {
                // The result object is prefilled with the tourist user type 0 before the reply
                // fills it, so it stays 0 unless the reply sets userType.
                LoginResult2 loginResult = new LoginResult2();
                loginResult.setUserType(channel.getValueInt());
                return loginResult;
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isSuccess) {
                LoginResult result = new LoginResult(channel);
                result.setAccessToken(data.getAccessToken());
                // The server's suid becomes the open id, so the tourist result has the same shape
                // as any other channel result for the listener.
                result.setOpenId(data.getSuid());
                result.putExtra("login_result", data);
                listener.onLoginSucceed(channel, result);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onLoginFailed(channel, msg);
            }
        });
    }
}
