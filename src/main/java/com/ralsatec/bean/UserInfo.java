/*
 * Mutable holder for the logged-in user; the no-argument constructor leaves all three fields null.
 */
package com.ralsatec.bean;

/**
 * 用户信息
 */
public class UserInfo {

    private String uid;
    private String username;
    private String token;

    public UserInfo() {
    }

    public UserInfo(String uid, String username, String token) {
        this.uid = uid;
        this.username = username;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * pay and createNewRole pass this token to SdkHttpApi unchanged, so a null token is sent as
     * is.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
