/*
 * Outcome of an account switch: the new user info, an error, or cancellation.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.UserInfo;

/**
 * 切换账号回调
 */
public interface ISwitchAccountListener {

    void onSuccess(UserInfo userInfo);

    void onFailed(String error);

    void onCancel();
}
