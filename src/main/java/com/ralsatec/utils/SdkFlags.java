package com.ralsatec.utils;

/**
 * 进程内的SDK开关
 */
public class SdkFlags {

    /**
     * 忽略服务端的踢下线
     */
    public static boolean ignoreKick = false;

    /**
     * 游客提示已显示过
     */
    public static boolean touristAlertShown = false;

    /**
     * 不显示SDK自带的实名认证框
     */
    public static boolean identifyDialogDisabled = false;

    /**
     * 通知提示已显示过
     */
    public static boolean noticePromptShown = false;
}
