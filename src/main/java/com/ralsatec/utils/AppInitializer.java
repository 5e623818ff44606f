/*
 * Singleton that holds the parsed config asset as one JSONObject. init stores a context and calls
 * load, which swaps in a newly parsed object as a whole. Every getter reads one key with a
 * fallback, so before init, or when parsing fails, the getters return defaults: empty strings, 0
 * ids, MODE_SINGLE_HOST, probing off and an empty host list. hasInitFile separately checks whether
 * the init asset exists.
 */
package com.ralsatec.utils;

import android.content.Context;
import android.util.Log;

import com.ralsatec.error.ErrorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取配置文件 assets/ralsatec_config.json：渠道、产品、域名模式等
 */
public class AppInitializer {

    private static final String TAG = "frameLib.ai";

    private static final String SETTINGS_FILE = "ralsatec_config.json";

    private static final String INIT_FILE = "ralsatec_init.json";

    /**
     * Volatile, so double-checked locking never hands another thread a partly built instance.
     */
    private volatile static AppInitializer instance;

    private volatile Context context;

    /**
     * Starts as an empty object so the getters work before load. load replaces it and never
     * mutates it, and volatile lets readers on other threads see the new object.
     */
    private volatile JSONObject settings = new JSONObject();

    public static AppInitializer getInstance() {
        if (instance == null) {
            synchronized (AppInitializer.class) {
                if (instance == null) {
                    instance = new AppInitializer();
                }
            }
        }
        return instance;
    }

    private AppInitializer() {
    }

    public void init(Context context) {
        // attachBaseContext 阶段 getApplicationContext 可能还是 null
        Context app = context.getApplicationContext();
        // When no application context exists yet, the passed context is kept so that load can
        // still open assets.
        this.context = app != null ? app : context;
        load();
    }

    /**
     * 重新读取配置文件
     */
    public void load() {
        Context c = context;
        // Without init there is no context to open assets with, so the settings stay unchanged.
        if (c == null) {
            Log.e(TAG, "load before init");
            return;
        }
        try {
            // settings is assigned only after a successful parse. A missing file or invalid JSON
            // is logged and the previous settings remain, so a failed reload does not wipe earlier
            // values.
            settings = new JSONObject(StreamUtils.readString(c.getAssets().open(SETTINGS_FILE)));
            Log.d(TAG, "load channel:" + getChannelId() + ",sub:" + getSubChannelId() + ",mode:" + getMode());
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public int getMode() {
        // Falls back to MODE_SINGLE_HOST (1) when host_mode is missing or not numeric.
        return settings.optInt("host_mode", HostConstants.MODE_SINGLE_HOST);
    }

    /**
     * 任意配置项的字符串值，没有时返回空串
     */
    public String getValue(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        Object value = settings.opt(key);
        // JSONObject.NULL stands for a JSON null. Without this check the method would return the
        // text "null".
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        // Non-string values become text. For example, the number 3 gives "3", and nested objects
        // or arrays come out as their JSON text.
        return String.valueOf(value);
    }

    public String getFixedHost() {
        return settings.optString("fixed_host", "");
    }

    public String getHostListUrl() {
        return settings.optString("host_list_url", "");
    }

    /**
     * Builds a new list on every call, in array order, skipping empty entries but keeping
     * duplicates. A missing or non-array host_list gives an empty list.
     */
    public List<String> getHostList() {
        List<String> list = new ArrayList<>();
        JSONArray array = settings.optJSONArray("host_list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String host = array.optString(i, "");
                if (!host.isEmpty()) {
                    list.add(host);
                }
            }
        }
        return list;
    }

    public boolean isProbeEnabled() {
        return settings.optBoolean("probe", false);
    }

    /**
     * 是否内置了初始化配置文件
     */
    public boolean hasInitFile(Context context) {
        // Uses the passed context, not the stored one, so it works before init. Only whether the
        // open succeeds matters: the stream is closed at once, and any IOException, including a
        // missing asset, gives false.
        InputStream in = null;
        try {
            in = context.getAssets().open(INIT_FILE);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getProductId() {
        return settings.optString("product_id", "");
    }

    /**
     * The sub-channel and channel ids both fall back to 0 when their keys are missing.
     */
    public int getSubChannelId() {
        return settings.optInt("sub_channel_id", 0);
    }

    public int getChannelId() {
        return settings.optInt("channel_id", 0);
    }
}
