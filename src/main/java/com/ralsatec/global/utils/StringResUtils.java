package com.ralsatec.global.utils;

import android.content.Context;

/**
 * Looks a string resource up by its name in the running package.
 */
public class StringResUtils {

    /**
     * @return the string, or "" when the package has no string of that name
     */
    public static String getString(Context context, String resName) {
        if (context == null || resName == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        if (id == 0) {
            Logger.d("string resource not found: " + resName);
            return "";
        }
        return context.getResources().getString(id);
    }
}
