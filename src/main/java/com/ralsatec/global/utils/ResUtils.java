package com.ralsatec.global.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Maps a compile-time R id (com.ralsatec.global.R) to the id the running package gives the same
 * resource, looked up by entry name and type.
 */
public class ResUtils {

    public static int id(Context context, int resId) {
        if (context == null) {
            return resId;
        }
        try {
            Resources res = context.getResources();
            String name = res.getResourceEntryName(resId);
            String type = res.getResourceTypeName(resId);
            int runtimeId = res.getIdentifier(name, type, context.getPackageName());
            return runtimeId != 0 ? runtimeId : resId;
        } catch (Resources.NotFoundException e) {
            return resId;
        }
    }
}
