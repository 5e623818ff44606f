package com.ralsatec.compat;

/**
 * 兼容模式常量
 */
public class CompatConstants {

    /**
     * 兼容模式域名密文（为空，域名全部来自配置文件）
     */
    public static final String HOST_CIPHER = "";
}
