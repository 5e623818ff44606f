/*
 * Serializable record of one saved login, with public fields read and written directly; a fixed
 * serialVersionUID keeps stored copies readable across builds of this class.
 */
package com.ralsatec.global.bean;

import java.io.Serializable;

/**
 * 本地保存的一个历史登录账号。
 */
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 登录方式：0 游客，6 SUID，9 账号，其余为三方渠道值 */
    public int loginType;
    /** 账号的用户类型（与 ThirdChannel 的值比较） */
    public int userType;
    public String suid;
    /** 切换账号时使用的密码 */
    public String switchAccount;
    public String accessToken;
    public String openId;
    public String extra;
    public String extraData;
}
