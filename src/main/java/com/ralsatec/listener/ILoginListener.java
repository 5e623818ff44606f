/*
 * Outcome of a login: user info on success, an error string on failure, or cancellation.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.UserInfo;

/**
 * 登录回调
 */
public interface ILoginListener {

    void onSuccess(UserInfo userInfo);

    void onFailed(String error);

    void onCancel();
}
