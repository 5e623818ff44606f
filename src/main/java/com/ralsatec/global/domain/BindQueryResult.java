/*
 * Holds the reply of the bind-state query: an overall bindState plus, for each login channel, a
 * bound flag and a display name. The mail pair also says whether mail binding is allowed. Because
 * it extends ApiResponse, code and msg arrive in the same object. ServiceManager's heartbeat reads
 * only getBindState and logs it.
 */
package com.ralsatec.global.domain;

/**
 * 当前账号的绑定状态。各渠道 xxxBound 为 1 表示已绑定，xxxName 为绑定的名称。
 */
public class BindQueryResult extends ApiResponse {

    private int bindState;
    /** "1" 表示可以绑定邮箱，其他值为不能绑定的原因 */
    private String mailBindReason;
    private int mailBound;
    private String mailAddress;

    private int fbBound;
    private String fbName;

    private int googleBound;
    private String googleName;

    private int lineBound;
    private String lineName;

    private int twitterBound;
    private String twitterName;

    private int hmsBound;
    private String hmsName;

    private int oppoBound;
    private String oppoName;

    private int gamewithBound;
    private String gamewithName;

    /**
     * Email as a login channel has its own pair, apart from mailBound and mailAddress above.
     */
    private int emailLoginBound;
    private String emailLoginName;

    /**
     * There are no setters, so every value comes only from filling in the reply.
     */
    public int getBindState() {
        return bindState;
    }

    public String getMailBindReason() {
        return mailBindReason;
    }

    public int getMailBound() {
        return mailBound;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public int getFbBound() {
        return fbBound;
    }

    public String getFbName() {
        return fbName;
    }

    public int getGoogleBound() {
        return googleBound;
    }

    public String getGoogleName() {
        return googleName;
    }

    public int getLineBound() {
        return lineBound;
    }

    public String getLineName() {
        return lineName;
    }

    public int getTwitterBound() {
        return twitterBound;
    }

    public String getTwitterName() {
        return twitterName;
    }

    public int getHmsBound() {
        return hmsBound;
    }

    public String getHmsName() {
        return hmsName;
    }

    public int getOppoBound() {
        return oppoBound;
    }

    public String getOppoName() {
        return oppoName;
    }

    public int getGamewithBound() {
        return gamewithBound;
    }

    public String getGamewithName() {
        return gamewithName;
    }

    public int getEmailLoginBound() {
        return emailLoginBound;
    }

    public String getEmailLoginName() {
        return emailLoginName;
    }
}
