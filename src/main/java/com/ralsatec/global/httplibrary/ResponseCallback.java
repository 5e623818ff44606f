package com.ralsatec.global.httplibrary;

/**
 * HttpUtils 的回调。getResponseResultObject 提供要填充的结果对象，
 * 服务器返回 code 0 时回调 onSuccess，否则回调 onFailure。
 */
public abstract class ResponseCallback<T> {

    public abstract T getResponseResultObject();

    public abstract void onSuccess(T result, boolean isSuccess);

    public abstract void onFailure(int code, String msg);
}
