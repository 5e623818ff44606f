/*
 * Immutable pair of an icon resource id and a display name for one login option.
 */
package com.ralsatec.global.bean;

/**
 * 登录框中的一种登录方式：图标与名称。
 */
public class LoginWay {

    private final int iconRes;
    private final String name;

    public LoginWay(int iconRes, String name) {
        this.iconRes = iconRes;
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }
}
