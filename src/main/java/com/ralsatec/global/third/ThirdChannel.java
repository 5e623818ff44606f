package com.ralsatec.global.third;

import com.ralsatec.standin.SignInStandIn;

/**
 * 登录渠道: the int value is the server's userType, the tag names the channel in events and to
 * the sign-in SDK.
 */
public enum ThirdChannel {
    TOURIST(0, "tourist"),
    GOOGLE(1, "google"),
    FB(2, "facebook"),
    TWITTER(3, "twitter"),
    EMAIL_LOGIN(5, "email"),
    GAMEWITH(7, "gamewith"),
    LINE(8, "line"),
    HMS_LOGIN(10, "hms"),
    OPPO_LOGIN(12, "oppo");

    private final int value;
    private final String tag;

    ThirdChannel(int value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public int getValueInt() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Tourist and email logins are handled by the SDK itself; the others need their sign-in SDK.
     */
    public boolean isSupport() {
        if (this == TOURIST || this == EMAIL_LOGIN) {
            return true;
        }
        return SignInStandIn.supports(tag);
    }

    /**
     * @return the channel of this login type, or null when the type is not a channel
     */
    public static ThirdChannel create(int value) {
        for (ThirdChannel channel : values()) {
            if (channel.value == value) {
                return channel;
            }
        }
        return null;
    }
}
