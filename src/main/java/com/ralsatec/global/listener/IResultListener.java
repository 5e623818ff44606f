/*
 * One-method callback, so callers can pass a lambda or an anonymous class.
 */
package com.ralsatec.global.listener;

/**
 * 单个字符串结果的回调（注册完成回传账号密码、图形验证码回传答案等）。
 */
public interface IResultListener {
    void onRet(String data);
}
