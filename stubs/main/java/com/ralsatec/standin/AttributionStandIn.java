/*
 * STAND-IN for the AppsFlyer and Adjust SDKs (no attribution service is reachable here).
 * It records every event in memory ("sdk:name") and logs it, keeps a device uid in
 * SharedPreferences, builds the conversion data from this install (install time, media source
 * "organic") and builds one-link URLs as the given base URL plus a query of the given values.
 * Nothing leaves the device.
 */
package com.ralsatec.standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

public class AttributionStandIn {

    private static final String TAG = "standin.Attribution";
    private static final String PREFS_NAME = "ralsatec_attribution_standin";
    private static final String KEY_UID = "uid";
    private static final String KEY_LAUNCHED = "launched";

    private static final List<String> EVENTS = new ArrayList<>();

    private AttributionStandIn() {
    }

    /**
     * Records one event.
     *
     * @param sdk    "appsflyer" or "adjust"
     * @param name   event name
     * @param values event values (may be null)
     */
    public static void logEvent(String sdk, String name, Map<String, Object> values) {
        synchronized (EVENTS) {
            EVENTS.add(sdk + ":" + name);
        }
        Log.d(TAG, "event " + sdk + ":" + name + " " + (values == null ? "{}" : new TreeMap<>(values).toString()));
    }

    /**
     * @return the recorded events as "sdk:name", oldest first
     */
    public static List<String> loggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /**
     * The device uid, made once (install millis and a random number, as AppsFlyer's uid looks)
     * and then kept in SharedPreferences.
     */
    public static synchronized String getUid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = sp.getString(KEY_UID, null);
        if (uid == null) {
            long random = new Random().nextLong() & Long.MAX_VALUE;
            uid = System.currentTimeMillis() + "-" + random;
            sp.edit().putString(KEY_UID, uid).apply();
            Log.d(TAG, "new uid " + uid);
        }
        return uid;
    }

    /**
     * Conversion data of this install: always organic; is_first_launch is true only on the first
     * call on this device.
     */
    public static synchronized Map<String, Object> getConversionData(Context context) {
        Map<String, Object> data = new HashMap<>();
        long installTime;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTime = info.firstInstallTime;
        } catch (Exception e) {
            Log.d(TAG, "no package info: " + e.getMessage());
            installTime = 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        data.put("install_time", format.format(installTime));
        data.put("af_status", "Organic");
        data.put("media_source", "organic");
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean first = !sp.getBoolean(KEY_LAUNCHED, false);
        if (first) {
            sp.edit().putBoolean(KEY_LAUNCHED, true).apply();
        }
        data.put("is_first_launch", first);
        Log.d(TAG, "conversion data " + data);
        return data;
    }

    /**
     * @param base   the settings' onelink_url
     * @param values query values (sorted by key in the URL)
     * @return base + "?" (or "&" when base has a query) + k=v pairs, URL-encoded
     */
    public static String buildOneLink(String base, Map<String, String> values) {
        StringBuilder sb = new StringBuilder(base == null ? "" : base);
        if (values != null && !values.isEmpty()) {
            sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
            boolean firstPair = true;
            for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
                if (!firstPair) {
                    sb.append('&');
                }
                firstPair = false;
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        Log.d(TAG, "one link " + sb);
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
