/*
 * Reports logout success, or failure with an error message.
 */
package com.ralsatec.listener;

/**
 * 注销回调
 */
public interface ILogoutListener {

    void onSuccess();

    void onFailed(String error);
}
