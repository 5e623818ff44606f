/*
 * Loads the plugin classes named in the "plugins" array of the ralsatec_config.json asset, creates
 * each through its no-argument constructor, and calls every loaded plugin's onNode with a node
 * name and an argument. initPlugin must run before invokePlugin; until then the list is empty and
 * invoking does nothing. An unreadable config leaves no plugins, and a bad entry is skipped
 * without stopping the rest.
 */
package com.ralsatec.common;

import android.content.Context;
import android.util.Log;

import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.StreamUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件：配置文件 "plugins" 数组中的类名，每个类实现 {@link Plugin}，在各节点被调用
 */
public class PluginUtils {

    private static final String TAG = "frameLib.pu";

    private volatile static PluginUtils instance;

    /**
     * Copy-on-write, so invokePlugin can iterate while initPlugin reloads on another thread
     * without a ConcurrentModificationException.
     */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public static PluginUtils getInstance() {
        if (instance == null) {
            synchronized (PluginUtils.class) {
                if (instance == null) {
                    instance = new PluginUtils();
                }
            }
        }
        return instance;
    }

    private PluginUtils() {
    }

    /**
     * 读取配置并实例化插件，重复调用时重新加载
     */
    public void initPlugin(Context context) {
        // Clearing first means a reload that cannot read the config ends with no plugins, not the
        // old ones.
        plugins.clear();
        JSONArray names;
        try {
            JSONObject settings = new JSONObject(StreamUtils.readString(context.getAssets().open("ralsatec_config.json")));
            names = settings.optJSONArray("plugins");
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return;
        }
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            String name = names.optString(i, "");
            if (name.isEmpty()) {
                continue;
            }
            try {
                // Throwable is caught below, so a missing class, a missing constructor or an error
                // in a static initializer skips only this entry.
                Object created = Class.forName(name).getDeclaredConstructor().newInstance();
                if (created instanceof Plugin) {
                    plugins.add((Plugin) created);
                    Log.d(TAG, "plugin loaded: " + name);
                } else {
                    Log.e(TAG, "not a plugin: " + name);
                }
            } catch (Throwable e) {
                Log.e(TAG, "plugin load failed: " + name + ", " + e);
            }
        }
    }

    /**
     * 依次调用每个插件；某个插件抛出异常时记录后继续调用其余插件，最后抛出第一个异常
     */
    public void invokePlugin(String node, Object arg) throws Exception {
        Exception first = null;
        // Plugins run in config order. For example, if the second and third plugins both throw,
        // the fourth still runs and the second plugin's exception is the one rethrown.
        for (Plugin plugin : plugins) {
            try {
                plugin.onNode(node, arg);
            } catch (Exception e) {
                Log.e(TAG, "plugin " + plugin.getClass().getName() + " failed at " + node + ": " + e);
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /**
     * 插件需有无参构造方法
     */
    public interface Plugin {
        void onNode(String node, Object arg) throws Exception;
    }
}
