package com.ralsatec.global.utils;

import android.util.Log;

/**
 * Reports a broken expectation in the log, with the stack of the caller, instead of crashing the
 * game.
 */
public class Check {

    public static void check(boolean condition, String message) {
        if (!condition) {
            Log.e(Logger.TAG, "check failed: " + message, new IllegalStateException(message));
        }
    }
}
