/*
 * Reads three boolean switches from the bundled asset ralsatec_config.json into a lazily created
 * singleton and exposes them through getters. check parses the file and stores the flags.
 * isAutoInitDisabled runs check itself when no parse has succeeded yet. isCompatMode and
 * isApiDisabled only report what an earlier check stored, so they return false until one has run.
 */
package com.ralsatec.compat;

import android.content.Context;
import android.util.Log;

import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.StreamUtils;

import org.json.JSONObject;

/**
 * 读取配置文件中的兼容开关：compat_mode、api_disabled、auto_init_disabled
 */
public class CompatChecker {

    private static final String TAG = "frameLib.compat";

    private volatile static CompatChecker instance;

    /**
     * Set only after a full parse, so a missing or malformed file leaves it false, and the next
     * isAutoInitDisabled call with a non-null context reads the file again.
     */
    private volatile boolean checked = false;
    private volatile boolean compatMode = false;
    private volatile boolean apiDisabled = false;
    private volatile boolean autoInitDisabled = false;

    public static CompatChecker getInstance() {
        if (instance == null) {
            synchronized (CompatChecker.class) {
                if (instance == null) {
                    instance = new CompatChecker();
                }
            }
        }
        return instance;
    }

    private CompatChecker() {
    }

    public void check(Context context) {
        try {
            JSONObject settings = new JSONObject(StreamUtils.readString(context.getAssets().open("ralsatec_config.json")));
            // A key absent from the JSON reads as false, the same value the field starts with.
            compatMode = settings.optBoolean("compat_mode", false);
            apiDisabled = settings.optBoolean("api_disabled", false);
            autoInitDisabled = settings.optBoolean("auto_init_disabled", false);
            checked = true;
            Log.d(TAG, "check cm:" + compatMode + ",ad:" + apiDisabled + ",aid:" + autoInitDisabled);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public boolean isCompatMode() {
        return compatMode;
    }

    public boolean isApiDisabled() {
        return apiDisabled;
    }

    public boolean isAutoInitDisabled(Context context) {
        if (!checked && context != null) {
            check(context);
        }
        return autoInitDisabled;
    }
}
