/*
 * Shared host-mode numbers and host-list URLs. MODE_SINGLE_HOST matches the default
 * AppInitializer.getMode returns when host_mode is missing. The two URL fields are plain mutable
 * statics written at run time.
 */
package com.ralsatec.utils;

/**
 * 域名相关常量。密文全部为空，域名都来自配置文件。
 */
public class HostConstants {

    /**
     * 单域名模式
     */
    public static final int MODE_SINGLE_HOST = 1;

    /**
     * 域名列表模式
     */
    public static final int MODE_HOST_LIST = 2;

    public static final String SINGLE_HOST_CIPHER = "";
    public static final String BACKUP_HOST_CIPHER_1 = "";
    public static final String BACKUP_HOST_CIPHER_2 = "";
    public static final String HOST_LIST_URL_CIPHER = "";
    public static final String ENCODED_HOST_LIST_URL_CIPHER = "";
    public static final String DEFAULT_HOST_CIPHER_1 = "";
    public static final String DEFAULT_HOST_CIPHER_2 = "";
    public static final String DEFAULT_HOST_CIPHER_3 = "";

    /**
     * 签名域名列表地址（HostManager 初始化时写入）
     */
    public static String hostListUrl = "";

    /**
     * Base64 域名列表地址（HostManager 初始化时写入）
     */
    public static String encodedHostListUrl = "";
}
