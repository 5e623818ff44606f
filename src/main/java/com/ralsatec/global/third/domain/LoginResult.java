/*
 * Login outcome for one channel. The channel is fixed at construction, the token and open id are
 * set afterwards, and the extras hold further objects, such as the account server's LoginResult2
 * for tourists.
 */
package com.ralsatec.global.third.domain;

import com.ralsatec.global.third.ThirdChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 三方登录结果: the channel's access token and open id, plus extras (never null).
 */
public class LoginResult {

    private final ThirdChannel channel;
    private String accessToken;
    private String openId;
    private final Map<String, Object> extras = new HashMap<>();

    public LoginResult(ThirdChannel channel) {
        this.channel = channel;
    }

    public ThirdChannel getChannel() {
        return channel;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * A second put with the same key replaces the first value.
     */
    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    /**
     * Returns the live map, so changes made through it alter this result's extras.
     */
    public Map<String, Object> getExtra() {
        return extras;
    }
}
