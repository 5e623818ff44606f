/*
 * Receives one of three outcomes for a channel. ThirdController calls these from its tourist,
 * sign-in SDK and unsupported-channel paths.
 */
package com.ralsatec.global.third.interfaces;

import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;

/**
 * 三方登录结果回调
 */
public interface OnLoginListener {

    void onLoginCancel(ThirdChannel channel);

    void onLoginFailed(ThirdChannel channel, String msg);

    void onLoginSucceed(ThirdChannel channel, LoginResult result);
}
