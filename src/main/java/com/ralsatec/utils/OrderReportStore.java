/*
 * Singleton that records reported names in an in-memory set and, whenever SdkManager has a
 * context, as boolean keys in a private SharedPreferences file. isReported checks memory first and
 * then the preferences, so names saved in an earlier process still count after a restart. Names
 * marked before any context existed stay only in memory.
 */
package com.ralsatec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 记录已上报成功的订单（SharedPreferences，取不到上下文时只记在内存）
 */
public class OrderReportStore {

    private static final String PREFS_NAME = "ralsatec_order_report";

    private volatile static OrderReportStore instance;

    /**
     * A synchronized set, so marks and checks from several threads need no extra locking.
     */
    private final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());

    public static OrderReportStore getInstance() {
        if (instance == null) {
            synchronized (OrderReportStore.class) {
                if (instance == null) {
                    instance = new OrderReportStore();
                }
            }
        }
        return instance;
    }

    private OrderReportStore() {
    }

    public void markReported(String name) {
        // Null names are ignored when marking and give false when checking.
        if (name == null) {
            return;
        }
        // Added to memory first, so the name counts as reported even when no context is available
        // yet.
        reported.add(name);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(name, true).apply();
        }
    }

    public boolean isReported(String name) {
        if (name == null) {
            return false;
        }
        if (reported.contains(name)) {
            return true;
        }
        SharedPreferences prefs = prefs();
        // A hit in the preferences is not copied into the memory set, so later checks read the
        // preferences again.
        return prefs != null && prefs.getBoolean(name, false);
    }

    private SharedPreferences prefs() {
        // Looked up on every call, so saving to preferences starts as soon as SdkManager has a
        // context.
        Context context = SdkManager.getInstance().getContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }
}
