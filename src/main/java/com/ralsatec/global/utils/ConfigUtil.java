/*
 * Reads and writes the SDK's key-value settings in the private "hg_config" preferences of the
 * application context. Third-party tokens are stored under a prefix plus the channel value, and
 * login suids under a prefix plus the game id. Reads go through getAll(), so a value is returned
 * whatever type it was stored with. Every access also records the application context for
 * CommonUtils.
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsatec.global.third.ThirdChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 配置存储 (SharedPreferences "hg_config")
 */
public class ConfigUtil {

    public static final String PREFS_NAME = "hg_config";

    /** Third-party login data: prefix + channel value, then the same key plus "openid" / "extra". */
    public static final String THIRD_TOKEN_PREFIX = "hg.account.type.";

    private static final String LOGIN_SUID_PREFIX = "hg.login.suid.";

    private static SharedPreferences prefs(Context context) {
        CommonUtils.keepAppContext(context);
        Context app = context.getApplicationContext();
        // Always uses the application's preferences when available, so an Activity context and an
        // application context reach the same file.
        return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void writeConfig2SharedPreferences(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void writeConfig2SharedPreferences(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * @return the stored value as text, "" when the key is absent
     */
    public static String readConfigFromSharedPreferences(Context context, String key) {
        Object value = prefs(context).getAll().get(key);
        // Any stored type is turned into text, so an int 0 reads as "0". Only an absent key gives
        // "".
        return value == null ? "" : String.valueOf(value);
    }

    public static int readConfigFromSharedPreferences(Context context, String key, int def) {
        Object value = prefs(context).getAll().get(key);
        // An Integer is returned as stored, and a string such as "12" is parsed to 12. "abc", a
        // Long or a Float all give def.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * LINE 登录失败时清除其 token
     */
    public static void clearLineToken(Context context, String gameId) {
        String key = THIRD_TOKEN_PREFIX + ThirdChannel.LINE.getValueInt();
        prefs(context).edit()
                .remove(key)
                .remove(key + "openid")
                .remove(key + "extra")
                .apply();
        // gameId only appears in the log; the LINE keys are not kept per game.
        Logger.d("LINE token cleared, game " + gameId);
    }

    public static String getLoginSuid(Context context, String gameId) {
        return readConfigFromSharedPreferences(context, LOGIN_SUID_PREFIX + gameId);
    }

    public static void saveLoginSuid(Context context, String gameId, String suid) {
        writeConfig2SharedPreferences(context, LOGIN_SUID_PREFIX + gameId, suid);
    }

    /**
     * Removes the stored third-party login data and the game's login suid.
     */
    public static void clear(Context context, String gameId) {
        SharedPreferences sp = prefs(context);
        List<String> keys = new ArrayList<>();
        // Every key with the prefix goes, for all channels and all suffixes. Only the suid of this
        // gameId is removed, and the suids of other games stay.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(THIRD_TOKEN_PREFIX)) {
                keys.add(key);
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.remove(LOGIN_SUID_PREFIX + gameId);
        // All removals land in one apply, so the token keys and the suid disappear together.
        editor.apply();
    }
}
