/*
 * Reports whether the exit operation succeeded, with an error message on failure.
 */
package com.ralsatec.listener;

/**
 * 退出回调
 */
public interface IExitListener {

    void onSuccess();

    void onFailed(String error);
}
