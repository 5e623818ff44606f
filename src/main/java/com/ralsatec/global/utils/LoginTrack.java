/*
 * Sends a login milestone to Analytics as event "g_login_track", with the key's name under "key".
 */
package com.ralsatec.global.utils;

import com.ralsatec.global.analyze.Analytics;

/**
 * 登录节点打点
 */
public class LoginTrack {

    public enum TrackKey {
        SUCCESS
    }

    public static void track(TrackKey key) {
        Analytics.track(CommonUtils.getAppContext(), "g_login_track", "key", key.name());
    }
}
