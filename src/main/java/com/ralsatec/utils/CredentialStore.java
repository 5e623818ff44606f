/*
 * Lazily loads secret, access_key and access_key_id from the config JSON, found as a class-loader
 * resource rather than through the Android AssetManager. Each getter calls ensureLoaded, so the
 * first getter call triggers load. Until a load succeeds, every later getter call tries again, and
 * the values stay empty strings meanwhile. decode plays no part in loading.
 */
package com.ralsatec.utils;

import android.util.Log;

import com.ralsatec.error.ErrorUtils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 从类路径上的配置文件 assets/ralsatec_config.json 读取密钥和默认的访问密钥对
 */
public class CredentialStore {

    private static final String TAG = "frameLib.cs";

    private static final String CONFIG_RESOURCE = "assets/ralsatec_config.json";

    /**
     * Set only after the JSON has parsed and all three fields are assigned, so a missing or
     * invalid file leads to another attempt on the next getter call.
     */
    private static volatile boolean loaded = false;
    /**
     * Empty until a load succeeds. A key missing from the JSON is also stored as an empty string.
     */
    private static volatile String secret = "";
    private static volatile String accessKey = "";
    private static volatile String accessKeyId = "";

    public static void load() {
        InputStream in = null;
        try {
            ClassLoader loader = CredentialStore.class.getClassLoader();
            in = loader != null ? loader.getResourceAsStream(CONFIG_RESOURCE) : null;
            if (in == null) {
                Log.e(TAG, "config not found: " + CONFIG_RESOURCE);
                return;
            }
            // A parse error jumps to the catch block before any field changes, so earlier values
            // are kept.
            JSONObject json = new JSONObject(StreamUtils.readString(in));
            secret = json.optString("secret", "");
            accessKey = json.optString("access_key", "");
            accessKeyId = json.optString("access_key_id", "");
            loaded = true;
            Log.d(TAG, "load finish");
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            // The stream is closed whether or not parsing succeeded, and errors from close are
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void ensureLoaded() {
        // Not synchronized, so concurrent first calls may each run load.
        if (!loaded) {
            load();
        }
    }

    public static String getSecret() {
        ensureLoaded();
        return secret;
    }

    /**
     * 不做解密：空密文得到空串；其它密文不支持，记录日志后同样返回空串。
     * 所有域名都来自配置文件。
     */
    public static String decode(String cipher, String secret) {
        if (cipher == null || cipher.isEmpty()) {
            return "";
        }
        // Only the length is logged, never the cipher text itself.
        Log.w(TAG, "decode not supported, cipher ignored (length " + cipher.length() + ")");
        return "";
    }

    public static String getDefaultAccessKey() {
        ensureLoaded();
        return accessKey;
    }

    public static String getDefaultAccessKeyId() {
        ensureLoaded();
        return accessKeyId;
    }
}
