package com.ralsatec.common;

/**
 * 插件调用节点
 */
public class PluginNode {

    /**
     * Application.attachBaseContext，参数为 Context
     */
    public static final String ON_APPLICATION_ATTACH = "onApplicationAttach";

    /**
     * Application.onCreate，参数为 Application
     */
    public static final String ON_APPLICATION_CREATE = "onApplicationCreate";

    /**
     * 初始化接口返回后，参数为返回的 JSONObject（可能为 null）
     */
    public static final String ON_SPLASH_INIT = "onSplashInit";
}
