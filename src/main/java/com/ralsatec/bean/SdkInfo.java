/*
 * Configuration built from the init response. RalsaTec.login reads forbiddenLogin from the copy
 * SdkManager keeps and uses it to block login and show the server's tip. Until a setter is called,
 * int fields hold 0, boolean fields false, and String and SwitchInfo fields null.
 */
package com.ralsatec.bean;

/**
 * 初始化接口下发的配置
 */
public class SdkInfo {

    /**
     * noticeType and updateType stay 0 until their setters run.
     */
    private int noticeType;
    private String noticeMsg;
    private String noticeTitle;
    private int updateType;
    private String updateMsg;
    private String updateUrl;
    private boolean updateByBrowser;
    private String updateApkMd5;
    private String orderListUrl;
    /**
     * login treats a null value the same as a switch that is off, so a missing switch never blocks
     * login.
     */
    private SwitchInfo forbiddenLogin;
    /**
     * Same shape as forbiddenLogin: an on flag plus the tip to show.
     */
    private SwitchInfo forbiddenPay;
    private SwitchInfo switchLoginPrompt;
    private SwitchInfo switchLogin;
    private SwitchInfo switchCustomerService;
    private boolean uploadAppInfo;
    private boolean checkPay;
    private boolean switchLoginProtocol;

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public void setNoticeMsg(String noticeMsg) {
        this.noticeMsg = noticeMsg;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setUpdateMsg(String updateMsg) {
        this.updateMsg = updateMsg;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setUpdateByBrowser(boolean updateByBrowser) {
        this.updateByBrowser = updateByBrowser;
    }

    public void setUpdateApkMd5(String updateApkMd5) {
        this.updateApkMd5 = updateApkMd5;
    }

    public void setOrderListUrl(String orderListUrl) {
        this.orderListUrl = orderListUrl;
    }

    public SwitchInfo getForbiddenLogin() {
        return forbiddenLogin;
    }

    public void setForbiddenLogin(SwitchInfo forbiddenLogin) {
        this.forbiddenLogin = forbiddenLogin;
    }

    public SwitchInfo getForbiddenPay() {
        return forbiddenPay;
    }

    public void setForbiddenPay(SwitchInfo forbiddenPay) {
        this.forbiddenPay = forbiddenPay;
    }

    public void setSwitchLoginPrompt(SwitchInfo switchLoginPrompt) {
        this.switchLoginPrompt = switchLoginPrompt;
    }

    public void setSwitchLogin(SwitchInfo switchLogin) {
        this.switchLogin = switchLogin;
    }

    public void setSwitchCustomerService(SwitchInfo switchCustomerService) {
        this.switchCustomerService = switchCustomerService;
    }

    public void setUploadAppInfo(boolean uploadAppInfo) {
        this.uploadAppInfo = uploadAppInfo;
    }

    public void setCheckPay(boolean checkPay) {
        this.checkPay = checkPay;
    }

    public void setSwitchLoginProtocol(boolean switchLoginProtocol) {
        this.switchLoginProtocol = switchLoginProtocol;
    }
}
