/*
 * Delivers SdkInfo when SDK initialization succeeds, or a code and message when it fails.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.SdkInfo;

/**
 * SDK初始化结果回调
 */
public interface ISdkListener {

    void onSuccess(SdkInfo sdkInfo);

    void onFailed(int code, String msg);
}
