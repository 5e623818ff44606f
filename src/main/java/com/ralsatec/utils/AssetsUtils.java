/*
 * Reads the bundled init JSON from assets as a single string.
 */
package com.ralsatec.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;

/**
 * assets 读取工具
 */
public class AssetsUtils {

    private static final String TAG = "frameLib.au";

    /**
     * 内置的初始化配置文件
     */
    private static final String INIT_CONFIG_FILE = "ralsatec_init.json";

    /**
     * 读取内置的初始化配置，没有该文件时返回空串
     */
    public static String readInitConfig(Context context) throws Exception {
        try {
            return StreamUtils.readString(context.getAssets().open(INIT_CONFIG_FILE));
        } catch (FileNotFoundException e) {
            Log.d(TAG, "no " + INIT_CONFIG_FILE);
            return "";
        }
    }
}
