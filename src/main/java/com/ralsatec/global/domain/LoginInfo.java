/*
 * Carries the login-type switches from the login-types reply. Global.setLoginTypes copies each of
 * these fourteen public fields into its own private flags.
 */
package com.ralsatec.global.domain;

/**
 * 登录方式开关（服务器返回 0/1）。
 */
public class LoginInfo extends ApiResponse {

    public boolean showGp;
    public boolean showFb;
    public boolean showTwitter;
    public boolean showLine;
    public boolean showEmailLogin;
    public boolean showUname;
    public boolean showGameWith;
    public boolean showHmsLogin;
    public boolean showOPPOLogin;
    public boolean showAccount;
    public boolean showQk;
    public boolean showTouristButton;
    public boolean showHelpDialog;
    public boolean showMailBindCenter;
}
