/*
 * Writes debug lines to android.util.Log; a null tag becomes TAG and a null message prints as
 * "null".
 */
package com.ralsatec.global.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    public static final String TAG = "hgsdk";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }
}
