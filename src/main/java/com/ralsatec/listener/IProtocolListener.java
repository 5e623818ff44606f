/*
 * Lets the caller continue after the agreement step through a single callback that takes no
 * arguments.
 */
package com.ralsatec.listener;

/**
 * 用户协议回调，用户同意协议后调用
 */
public interface IProtocolListener {

    void onAgree();
}
