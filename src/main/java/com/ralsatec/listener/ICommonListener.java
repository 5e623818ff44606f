/*
 * Generic success or failure callback that carries a numeric code and a message.
 */
package com.ralsatec.listener;

/**
 * 通用回调
 */
public interface ICommonListener {

    void onSuccess(int code, String msg);

    void onFailed(int code, String msg);
}
