/*
 * Fixed user-facing texts for the bind flow; getMessage returns the stored text and does not use
 * the context.
 */
package com.ralsatec.global.common;

import android.content.Context;

/**
 * 绑定流程中提示给用户的固定文案。
 */
public enum BindMessage {
    LOGIN_FIRST("請先登入"),
    TOURISTS_BIND_FAILED("遊客帳號無法綁定信箱，請先綁定其他帳號"),
    BIND_FAILED("綁定失敗");

    private final String text;

    BindMessage(String text) {
        this.text = text;
    }

    public String getMessage(Context context) {
        return text;
    }
}
