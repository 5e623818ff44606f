/*
 * Singleton that keeps one JSON string under a single key in a private SharedPreferences file.
 * save overwrites the string, and load reads it back or returns an empty string.
 */
package com.ralsatec.utils;

import android.content.Context;

/**
 * 初始化接口返回的缓存（SharedPreferences）
 */
public class InitCache {

    private static final String PREFS_NAME = "ralsatec_init_cache";
    private static final String KEY_INIT_JSON = "init_json";

    private volatile static InitCache instance;

    public static InitCache getInstance() {
        if (instance == null) {
            synchronized (InitCache.class) {
                if (instance == null) {
                    instance = new InitCache();
                }
            }
        }
        return instance;
    }

    private InitCache() {
    }

    /**
     * 没有缓存时返回空串
     */
    public String load(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_INIT_JSON, "");
    }

    /**
     * apply writes to disk asynchronously, but a load in the same process sees the new value at
     * once, because SharedPreferences updates its in-memory copy first.
     */
    public void save(Context context, String json) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_INIT_JSON, json)
                .apply();
    }
}
