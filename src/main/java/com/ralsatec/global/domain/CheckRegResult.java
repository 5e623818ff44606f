/*
 * Reply of the registration check; only regStatus is added to code and msg.
 */
package com.ralsatec.global.domain;

/**
 * 三方账号是否已注册：regStatus 为 0 表示未注册。
 */
public class CheckRegResult extends ApiResponse {

    private int regStatus;

    public int getRegStatus() {
        return regStatus;
    }
}
