/*
 * Singleton that routes game analytics calls to AttributionStandIn. It turns Bundles into maps and
 * tags each event with the SDK name "appsflyer" or "adjust". AppsFlyer events pass through the
 * filter set by setDisableEvent, while Adjust events bypass it. Deep link values come from the
 * launching Activity's intent, and oneLink URLs are built from the onelink_url setting in
 * AppInitializer. Conversion data needs SdkManager's context, while the uid uses the Activity
 * first and that context as a fallback.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.MarketSdk;
import com.ralsatec.interfaces.OnProxyAppsFlyerConversionListener;
import com.ralsatec.interfaces.OnResultListener;
import com.ralsatec.standin.AttributionStandIn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 归因统计（AppsFlyer、Adjust），通过 AttributionStandIn 上报
 */
public class AttributionManager {

    private static final String TAG = "frameLib.Attribution";

    private static final String SDK_APPSFLYER = "appsflyer";
    private static final String SDK_ADJUST = "adjust";

    private volatile static AttributionManager instance;

    /**
     * 不上报的 AppsFlyer 事件名
     */
    private final Set<String> disabledEvents = new HashSet<>();

    public static AttributionManager getInstance() {
        if (instance == null) {
            synchronized (AttributionManager.class) {
                if (instance == null) {
                    instance = new AttributionManager();
                }
            }
        }
        return instance;
    }

    private AttributionManager() {
    }

    /**
     * 设置不上报的事件：bundle 的每个key是一个事件名，key 为 MarketSdk.MARKET_ALL 时全部不上报
     */
    public void setDisableEvent(Bundle bundle) {
        synchronized (disabledEvents) {
            // Each call replaces the previous filter, and a null bundle re-enables all events.
            // Only the bundle's keys matter; its values are ignored.
            disabledEvents.clear();
            if (bundle != null) {
                disabledEvents.addAll(bundle.keySet());
            }
            Log.d(TAG, "disabled events:" + disabledEvents);
        }
    }

    private boolean isDisabled(String event) {
        synchronized (disabledEvents) {
            // A MARKET_ALL key blocks every AppsFlyer event whatever its name. For example, the
            // key set {"af_purchase"} blocks only logPurchase's event.
            return disabledEvents.contains(MarketSdk.MARKET_ALL) || disabledEvents.contains(event);
        }
    }

    /**
     * 上报 AppsFlyer 事件
     */
    public void sendEvent(String event, Bundle values) {
        // The empty-name check and the filter run in sendAppsFlyerEvent. A null bundle becomes an
        // empty map.
        sendAppsFlyerEvent(event, toMap(values));
    }

    /**
     * 上报 AppsFlyer 事件，事件名为 "event_" + id
     */
    public void sendEvent(int eventId, Bundle values) {
        // For example, eventId 12 is sent as "event_12", so disabling it needs the key "event_12".
        sendEvent("event_" + eventId, values);
    }

    /**
     * 上报 Adjust 事件
     */
    public void sendAdjustEvent(String event, Bundle values) {
        if (TextUtils.isEmpty(event)) {
            Log.d(TAG, "adjust event name is empty");
            return;
        }
        // Adjust events are not checked against the disabled set.
        AttributionStandIn.logEvent(SDK_ADJUST, event, toMap(values));
    }

    /**
     * 上报 AppsFlyer 支付事件
     */
    public void logPurchase(String productId, double amount, String currency) {
        Map<String, Object> values = new HashMap<>();
        // Fixed AppsFlyer purchase keys. The amount is stored as a Double, and a null currency or
        // productId is stored as null.
        values.put("af_revenue", amount);
        values.put("af_currency", currency);
        values.put("af_content_id", productId);
        // Goes through the same filter, so disabling "af_purchase" or MARKET_ALL suppresses
        // purchase reports.
        sendAppsFlyerEvent("af_purchase", values);
    }

    private void sendAppsFlyerEvent(String event, Map<String, Object> values) {
        if (TextUtils.isEmpty(event)) {
            Log.d(TAG, "appsflyer event name is empty");
            return;
        }
        if (isDisabled(event)) {
            Log.d(TAG, "event disabled:" + event);
            return;
        }
        AttributionStandIn.logEvent(SDK_APPSFLYER, event, values);
    }

    /**
     * 把 AppsFlyer 的归因数据交给游戏的代理监听
     */
    public void setProxyConversionListener(OnProxyAppsFlyerConversionListener listener) {
        if (listener == null) {
            return;
        }
        // A non-null listener is answered synchronously on the calling thread, either with a
        // failure or with the data from AttributionStandIn.
        Context context = SdkManager.getInstance().getContext();
        if (context == null) {
            listener.onConversionDataFail("sdk not initialized");
            return;
        }
        listener.onConversionDataSuccess(AttributionStandIn.getConversionData(context));
    }

    /**
     * 读取 oneLink 拉起时带的 deep link 参数
     */
    public Bundle getOneLinkData(Activity activity) {
        Bundle bundle = new Bundle();
        // Returns an empty bundle, never null, when there is no activity, intent or data URI.
        if (activity == null || activity.getIntent() == null) {
            return bundle;
        }
        Uri data = activity.getIntent().getData();
        // Opaque URIs such as mailto: have no query part, and getQueryParameter throws
        // UnsupportedOperationException on them.
        if (data == null || data.isOpaque()) {
            return bundle;
        }
        // Only parameters present in the URI are copied, so a missing deep_link_sub2 leaves no key
        // at all rather than an empty value.
        putIfPresent(bundle, MarketSdk.DEEP_LINK_VALUE, data.getQueryParameter("deep_link_value"));
        putIfPresent(bundle, MarketSdk.DEEP_LINK_SUB1, data.getQueryParameter("deep_link_sub1"));
        putIfPresent(bundle, MarketSdk.DEEP_LINK_SUB2, data.getQueryParameter("deep_link_sub2"));
        return bundle;
    }

    private static void putIfPresent(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    /**
     * 生成 oneLink 链接：配置 onelink_url 加上 bundle 中的参数
     */
    @SuppressWarnings("deprecation")
    public void getOneLinkUrl(Activity activity, Bundle bundle, OnResultListener listener) {
        Map<String, String> params = new HashMap<>();
        if (bundle != null) {
            // Every value is flattened to text. For example, an int 5 becomes "5" and a null value
            // becomes "".
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                params.put(key, value == null ? "" : String.valueOf(value));
            }
        }
        String base = AppInitializer.getInstance().getValue("onelink_url");
        // Even without a base URL the listener still gets a result, the empty string, so the
        // caller is not left waiting.
        if (TextUtils.isEmpty(base)) {
            Log.e(TAG, "onelink_url is not set");
            if (listener != null) {
                listener.onResult("");
            }
            return;
        }
        // The URL is built synchronously, and the listener is called on the calling thread.
        String url = AttributionStandIn.buildOneLink(base, params);
        if (listener != null) {
            listener.onResult(url);
        }
    }

    public String getUid(Activity activity) {
        // Prefers the given activity and falls back to the SDK's stored context. Returns an empty
        // string when neither exists.
        Context context = activity != null ? activity : SdkManager.getInstance().getContext();
        if (context == null) {
            Log.e(TAG, "getUid without context");
            return "";
        }
        return AttributionStandIn.getUid(context);
    }

    @SuppressWarnings("deprecation")
    private static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
