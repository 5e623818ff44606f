/*
 * Looks up string resources by name at run time and returns an empty string instead of throwing
 * when a name is missing.
 */
package com.ralsatec.utils;

import android.content.Context;
import android.util.Log;

/**
 * 按名字查找资源
 */
public class ResUtils {

    private static final String TAG = "frameLib.ru";

    /**
     * 按名字读取字符串资源，找不到时返回空串
     */
    public static String getString(Context context, String resName) {
        if (context == null || resName == null) {
            return "";
        }
        // getIdentifier returns 0 when the app's own package has no string resource with that
        // name, which is why 0 means not found.
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "string not found: " + resName);
            return "";
        }
        return context.getString(id);
    }
}
