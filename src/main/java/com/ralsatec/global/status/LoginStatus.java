/*
 * Three stages. StatusManager starts at IDLE and falls back to it when given null.
 */
package com.ralsatec.global.status;

/**
 * 登录流程所处的阶段。
 */
public enum LoginStatus {
    IDLE,
    START_LOGIN,
    LOGGED_IN
}
