/*
 * Names the SharedPreferences keys for saved login data: the last login type, plus a
 * name-and-password pair each for account, email and SUID logins. Global.updateEmailPassWord
 * writes the email pair.
 */
package com.ralsatec.global.constants;

/**
 * 本地配置（SharedPreferences）中保存登录信息所用的键。
 */
public class ConfigKeys {

    /** 最近一次的登录方式（int） */
    public static final String LOGIN_TYPE = "hg.login.type";

    public static final String ACCOUNT = "hg.account.name";
    public static final String ACCOUNT_PASSWORD = "hg.account.password";

    public static final String EMAIL = "hg.email.address";
    public static final String EMAIL_PASSWORD = "hg.email.password";

    public static final String SUID = "hg.suid";
    public static final String SUID_PASSWORD = "hg.suid.password";
}
