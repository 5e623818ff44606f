/*
 * Keeps a bounded in-memory log of "event=value" strings and writes each one to Logcat, with
 * access to the log synchronized. The track methods ignore their Context argument. init only
 * stores a context, and log lines written before it are marked as such.
 */
package com.ralsatec.analyze;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 数据统计：在内存里保留最近的事件记录（"事件=值"）并输出日志
 */
public class Analytics {

    private static final String TAG = "frameLib.ana";

    /**
     * 最多保留的记录数
     */
    private static final int MAX_EVENTS = 200;

    private static final LinkedList<String> EVENTS = new LinkedList<>();

    private static volatile Context appContext;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // getApplicationContext can return null early, for example inside attachBaseContext, so
        // the given context is kept instead.
        appContext = app != null ? app : context;
        Log.d(TAG, "init " + appContext.getPackageName() + ", events so far:" + events().size());
    }

    public static void trackEvent(Context context, String event, String value) {
        record(event, value);
    }

    public static void trackSimpleEvent(Context context, String event) {
        record(event, "");
    }

    /**
     * 当前保留的事件记录（副本）
     */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    private static void record(String event, String value) {
        if (event == null) {
            return;
        }
        String item = event + "=" + (value == null ? "" : value);
        synchronized (EVENTS) {
            EVENTS.add(item);
            // Oldest entries are dropped first: recording the 201st event evicts the first one,
            // leaving 200.
            while (EVENTS.size() > MAX_EVENTS) {
                EVENTS.removeFirst();
            }
        }
        Log.d(TAG, "event " + item + (appContext == null ? " (before init)" : ""));
    }
}
