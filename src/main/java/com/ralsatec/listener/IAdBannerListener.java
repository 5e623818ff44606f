/*
 * Callbacks a game implements to hear about banner ad shows, failures, clicks and closes.
 */
package com.ralsatec.listener;

/**
 * 横幅广告回调
 */
public interface IAdBannerListener {

    void onShowSuccess(String msg);

    void onShowFailed(String msg);

    void onClicked();

    void onClosed();
}
