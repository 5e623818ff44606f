/*
 * Delivers the fetched WebInfo on success, or an error code and message on failure.
 */
package com.ralsatec.listener;

import com.ralsatec.bean.WebInfo;

/**
 * web链接信息回调
 */
public interface IGetWebInfo {

    void onSuccess(WebInfo info);

    void onFailed(int code, String msg);
}
