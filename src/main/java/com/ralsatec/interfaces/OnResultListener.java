/*
 * Receives a generated oneLink URL. AttributionManager passes an empty string when onelink_url is
 * not set.
 */
package com.ralsatec.interfaces;

/**
 * oneLink 链接生成回调
 */
public interface OnResultListener {

    void onResult(String url);
}
