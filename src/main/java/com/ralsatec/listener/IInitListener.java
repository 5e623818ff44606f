/*
 * Reports initialization success, or failure with an error message.
 */
package com.ralsatec.listener;

/**
 * 初始化回调
 */
public interface IInitListener {

    void onSuccess();

    void onFailed(String error);
}
