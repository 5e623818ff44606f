/*
 * Callbacks for a rewarded video ad's completion, failure, click and close.
 */
package com.ralsatec.listener;

/**
 * 激励视频广告回调
 */
public interface IAdVideoListener {

    void onPlayComplete();

    void onPlayFailed(String msg);

    void onClicked();

    void onClosed();
}
