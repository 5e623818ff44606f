package com.ralsatec.global.analyze;

import android.content.Context;
import android.util.Log;

import com.ralsatec.global.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 打点: every event is written to the log and kept in a bounded in-memory list.
 */
public class Analytics {

    public static final String TAG = "hgsdk.analytics";

    /** The newest events kept in memory. */
    public static final int MAX_EVENTS = 500;

    private static final LinkedList<String> EVENTS = new LinkedList<>();

    /**
     * One step of a multi-step event; kv are key, value pairs.
     */
    public static void trackStep(Context context, String event, String step, Object... kv) {
        if (kv == null) {
            kv = new Object[0];
        }
        Object[] all = new Object[kv.length + 2];
        all[0] = "step";
        all[1] = step;
        System.arraycopy(kv, 0, all, 2, kv.length);
        track(context, event, all);
    }

    /**
     * Records "event{k1=v1, k2=v2}" from key, value pairs; a trailing key without value is
     * recorded with an empty value.
     */
    public static void track(Context context, String event, Object... kv) {
        CommonUtils.keepAppContext(context);
        StringBuilder sb = new StringBuilder(String.valueOf(event));
        if (kv != null && kv.length > 0) {
            sb.append('{');
            for (int i = 0; i < kv.length; i += 2) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(kv[i]).append('=');
                if (i + 1 < kv.length) {
                    sb.append(kv[i + 1]);
                }
            }
            sb.append('}');
        }
        String line = sb.toString();
        Log.d(TAG, line);
        synchronized (EVENTS) {
            EVENTS.addLast(line);
            while (EVENTS.size() > MAX_EVENTS) {
                EVENTS.removeFirst();
            }
        }
    }

    /**
     * @return a copy of the kept events, oldest first
     */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
