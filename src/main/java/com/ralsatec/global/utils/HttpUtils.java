/*
 * Sends account-server requests. The calling thread builds a JSON body from the params plus the
 * gameId and a persistent deviceId. A daemon thread pool posts it and reads the reply. The reply's
 * fields are then copied by name, through reflection, into the result object supplied by the
 * callback. Outcomes are posted back to the main thread: code 0 calls onSuccess, another code
 * calls onFailure with the server message, and a network or parse error calls onFailure(-1,
 * message).
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.ResponseCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 账号服务器请求：POST JSON（参数 + gameId + deviceId），应答 JSON 按字段名反射填入结果对象。
 * code 为 0 回调 onSuccess，其他 code 回调 onFailure(code, msg)，网络错误回调 onFailure(-1, message)，
 * 回调都在主线程。
 */
public class HttpUtils {

    private static final String TAG = "hgsdk.HttpUtils";
    private static final int TIMEOUT_MS = 15000;
    private static final String PREFS = "hg_sdk_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones. Daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "hgsdk-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static <T> void request(Context context, String urlOrPath, Map<String, Object> params, final ResponseCallback<T> callback) {
        final String url = resolveUrl(urlOrPath);
        final JSONObject body = new JSONObject();
        try {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        // Null keys and values are skipped. JSONObject.wrap turns maps,
                        // collections and arrays into JSON values.
                        body.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                    }
                }
            }
            String gameId = Global.getInstance().getGameId();
            // The has-checks let a caller's own gameId or deviceId take precedence over these
            // defaults.
            if (!body.has("gameId") && !TextUtils.isEmpty(gameId)) {
                body.put("gameId", gameId);
            }
            if (!body.has("deviceId") && context != null) {
                body.put("deviceId", getDeviceId(context));
            }
        } catch (Exception e) {
            // Even an error in building the body is reported through a main-thread post, so the
            // callback never runs before request() returns.
            postFailure(callback, -1, e.getMessage());
            return;
        }
        // Taken on the calling thread and filled on the worker thread. The main-thread post then
        // hands the filled object to onSuccess.
        final T result = callback.getResponseResultObject();

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final int code;
                final String msg;
                try {
                    JSONObject reply = new JSONObject(post(url, body.toString()));
                    // A reply without "code" counts as -1 and goes to onFailure. fill still runs
                    // for any code, but the object only reaches the callback on success.
                    code = reply.optInt("code", -1);
                    msg = reply.isNull("msg") ? "" : reply.optString("msg", "");
                    if (result != null) {
                        fill(result, reply);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "request " + url + " failed: " + e);
                    postFailure(callback, -1, e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) {
                            callback.onSuccess(result, true);
                        } else {
                            callback.onFailure(code, msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * 本机的设备标识：首次生成后保存在 SharedPreferences 中
     */
    public static synchronized String getDeviceId(Context context) {
        // Stored in its own "hg_sdk_device" file, separate from ConfigUtil's settings. Being
        // synchronized keeps two first calls from creating two different ids.
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    private static String resolveUrl(String urlOrPath) {
        if (urlOrPath == null) {
            // An empty URL later fails in post, and the request ends in onFailure(-1, ...).
            return "";
        }
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
            return urlOrPath;
        }
        // One leading slash is dropped, so "/login" and "login" resolve to the same account-server
        // URL.
        String path = urlOrPath.startsWith("/") ? urlOrPath.substring(1) : urlOrPath;
        return Global.getInstance().getAccountUrl() + path;
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int httpCode = conn.getResponseCode();
            // Any status other than 200 becomes an IOException such as "HTTP 500", reported as
            // onFailure(-1, ...), and the error body is not read.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + httpCode);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                byte[] bytes = new byte[4096];
                int n;
                while ((n = in.read(bytes)) != -1) {
                    buffer.write(bytes, 0, n);
                }
            } finally {
                in.close();
            }
            return buffer.toString("UTF-8");
        } finally {
            // Runs even when writing, the status check or reading throws.
            conn.disconnect();
        }
    }

    /**
     * 把应答中与字段同名的值写入结果对象（含父类字段；支持 int、long、boolean、String、double）
     */
    private static void fill(Object target, JSONObject json) throws IllegalAccessException {
        // Walks from the concrete class up through each superclass, so inherited fields are filled
        // as well. Object's own fields are skipped.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) {
                    continue;
                }
                String name = field.getName();
                // An absent or null field in the reply leaves the field as it was, for example the
                // userType preset by CommonUtils.getAutoLoginResult.
                if (!json.has(name) || json.isNull(name)) {
                    continue;
                }
                Object value = convert(json.opt(name), field.getType());
                // Field types that convert does not handle, or values it cannot parse, come back
                // as null and are skipped.
                if (value != null) {
                    field.setAccessible(true);
                    field.set(target, value);
                }
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        try {
            if (type == String.class) {
                return value instanceof String ? value : String.valueOf(value);
            }
            if (type == boolean.class || type == Boolean.class) {
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    // Numbers are true when their integer part is non-zero, so 2 gives true and
                    // 0.5 gives false. Text is true only for "true" in any case or for "1", so
                    // "yes" is false.
                    return ((Number) value).intValue() != 0;
                }
                String s = String.valueOf(value).trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
            if (type == int.class || type == Integer.class) {
                // Goes through double, so "12.7" and 12.7 both give 12. A value beyond the int
                // range is clamped by the narrowing cast.
                return (int) toDouble(value);
            }
            if (type == long.class || type == Long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                // A number is truncated, so 3.9 gives 3, but the text "3.9" fails Long.parseLong.
                // It is then logged and the field is skipped.
                return value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : Long.parseLong(String.valueOf(value).trim());
            }
            if (type == double.class || type == Double.class) {
                return toDouble(value);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad value " + value + " for " + type.getSimpleName());
        }
        return null;
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return Double.parseDouble(String.valueOf(value).trim());
    }

    private static <T> void postFailure(final ResponseCallback<T> callback, final int code, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        // A new main-looper Handler per call is enough because posting is its only use.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
