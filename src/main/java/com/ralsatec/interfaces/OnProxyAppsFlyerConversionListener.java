/*
 * Callback contract that hands AppsFlyer conversion data, or a failure message, to the game.
 */
package com.ralsatec.interfaces;

import java.util.Map;

/**
 * 代理 AppsFlyer 的归因数据回调
 */
public interface OnProxyAppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);
}
