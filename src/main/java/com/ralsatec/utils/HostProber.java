/*
 * Singleton that times one GET request per host on a background daemon thread and reports a map
 * from host to milliseconds. prepare stores a deduplicated host list that the next probe uses
 * instead of its own argument. probe then clears that list, so a prepared list is used only once.
 * Hosts that fail, time out or return no status code are left out, and an empty result is passed
 * on as null.
 */
package com.ralsatec.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测速：对每个域名发一次 GET，记录应答耗时（毫秒）
 */
public class HostProber {

    private static final String TAG = "frameLib.hp";

    /**
     * Applies separately to connecting and to reading, so one host can take about 6 seconds, and
     * the hosts are probed one after another.
     */
    private static final int TIMEOUT = 3000;

    private volatile static HostProber instance;

    /**
     * Shared between prepare and probe. Every access synchronizes on the list.
     */
    private final List<String> prepared = new ArrayList<>();

    public static HostProber getInstance() {
        if (instance == null) {
            synchronized (HostProber.class) {
                if (instance == null) {
                    instance = new HostProber();
                }
            }
        }
        return instance;
    }

    private HostProber() {
    }

    /**
     * 记下要测速的域名（跳过空串）
     */
    public void prepare(List<String> hosts) {
        synchronized (prepared) {
            // Each call replaces the earlier list, and a null argument just clears it.
            prepared.clear();
            if (hosts == null) {
                return;
            }
            for (String host : hosts) {
                // The contains check keeps only the first occurrence. For example, [a, b, a]
                // becomes [a, b].
                if (host != null && !host.isEmpty() && !prepared.contains(host)) {
                    prepared.add(host);
                }
            }
        }
    }

    /**
     * 在后台线程测速已记下的域名（没有记下时用传入的列表），结束后回调；没有域名应答时结果为 null
     */
    public void probe(List<String> hosts, final Callback callback) {
        final List<String> targets = new ArrayList<>();
        synchronized (prepared) {
            // The argument is used only when nothing was prepared. When a list was prepared, the
            // argument is ignored.
            if (prepared.isEmpty() && hosts != null) {
                for (String host : hosts) {
                    if (host != null && !host.isEmpty() && !targets.contains(host)) {
                        targets.add(host);
                    }
                }
            } else {
                targets.addAll(prepared);
            }
            // Because the list is cleared here, a second probe without a new prepare falls back to
            // its argument.
            prepared.clear();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Written and read only on the worker thread, so a plain HashMap is enough.
                Map<String, Long> result = new HashMap<>();
                for (String host : targets) {
                    long time = measure(host);
                    if (time >= 0) {
                        result.put(host, time);
                    }
                }
                Log.d(TAG, "probe " + targets.size() + " hosts, answered " + result.size());
                if (callback != null) {
                    // Called on the probe thread, not the caller's thread. For example, three
                    // hosts where only one answers, in 120 ms, give a single entry mapping that
                    // host to 120.
                    callback.onProbeResult(result.isEmpty() ? null : result);
                }
            }
        }, "ralsatec-probe");
        // A daemon thread, so an unfinished probe does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 应答耗时，没有应答时返回 -1
     */
    private long measure(String host) {
        HttpURLConnection connection = null;
        // Timing starts before the connection is opened, so the figure covers the name lookup, the
        // connect and the wait for the status line.
        long start = System.currentTimeMillis();
        try {
            // The host string must be a full URL with a scheme. A bare name throws
            // MalformedURLException and counts as no answer.
            connection = (HttpURLConnection) new URL(host).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            long time = System.currentTimeMillis() - start;
            Log.d(TAG, "probe " + host + " code:" + code + " time:" + time);
            // getResponseCode returns -1 when no valid HTTP status line is read. Any real status,
            // even 404 or 500, counts as an answer.
            return code > 0 ? time : -1;
        } catch (Exception e) {
            Log.d(TAG, "probe " + host + " failed:" + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface Callback {
        void onProbeResult(Map<String, Long> result);
    }
}
