/*
 * Holds the account server's login reply: suid, token, user type, password status and account
 * flags, and it can carry the third-party LoginResult it came from. Global keeps it as the current
 * login. ThirdController's tourist login returns it under the extra "login_result".
 * AccountBindDialog reads pwdStatus to choose its title.
 */
package com.ralsatec.global.domain;

import com.ralsatec.global.third.domain.LoginResult;

/**
 * 账号服务器的登录结果。
 */
public class LoginResult2 extends ApiResponse {

    private String suid;
    private String username;
    private String accessToken;
    private String password;
    /**
     * Uses the same values as ThirdChannel. Global.updateLoginResult copies it onto a newer result
     * so that it survives a bind.
     */
    private int userType;
    /** 1 表示 SUID 账号已设置密码 */
    private int pwdStatus;
    private boolean needBindAccount;
    /** 0 游客，1 正式账号 */
    public int accountType;
    /** 账号已申请注销 */
    public boolean cancelled;

    private LoginResult thirdLoginResult;

    public String getSuid() {
        return suid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getPwdStatus() {
        return pwdStatus;
    }

    public void setPwdStatus(int pwdStatus) {
        this.pwdStatus = pwdStatus;
    }

    public boolean isNeedBindAccount() {
        return needBindAccount;
    }

    public void setThirdLoginResult(LoginResult thirdLoginResult) {
        this.thirdLoginResult = thirdLoginResult;
    }
}
