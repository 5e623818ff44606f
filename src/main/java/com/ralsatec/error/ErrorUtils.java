/*
 * Logs a throwable with its stack trace at error level under one tag; a null argument is ignored.
 */
package com.ralsatec.error;

import android.util.Log;

/**
 * 异常日志
 */
public class ErrorUtils {

    private static final String TAG = "frameLib.err";

    /**
     * 以 error 级别输出异常和堆栈
     */
    public static void printExceptionInfo(Throwable e) {
        if (e == null) {
            return;
        }
        Log.e(TAG, "exception: " + e, e);
    }
}
