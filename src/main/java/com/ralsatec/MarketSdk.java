/*
 * Gives one shared entry point for attribution work: every method here hands its arguments to
 * AttributionManager. Each event method logs a line first. The class also returns fixed SDK
 * version values and exposes string keys for market events and deep-link fields.
 */
package com.ralsatec;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ralsatec.interfaces.OnProxyAppsFlyerConversionListener;
import com.ralsatec.interfaces.OnResultListener;
import com.ralsatec.utils.AttributionManager;

public class MarketSdk {

	private final static String LOG_TAG = "frameLib.MarketSdk";

	private volatile static MarketSdk instance;

	/**
	 * Double-checked locking on a volatile field, so concurrent first calls create a single
	 * instance.
	 */
	public static MarketSdk getInstance() {
		if (instance == null) {
			synchronized (MarketSdk.class) {
				if (instance == null) {
					instance = new MarketSdk();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private MarketSdk() {
	}

	/**
	 * Public event-name keys for callers; the class itself only defines them.
	 */
	public static final String MARKET_REGISTER_SUCCESS = "market_register_success";
	public static final String MARKET_LOGOUT_SUCCESS = "market_logout_success";
	public static final String MARKET_LOGIN_SUCCESS = "market_login_success";
	public static final String MARKET_LOGIN_FAILED = "market_login_failed";
	public static final String MARKET_LOGIN_CANCEL = "market_login_cancel";
	public static final String MARKET_PAY_SUCCESS = "market_pay_success";
	public static final String MARKET_PAY_FAILED = "market_pay_failed";
	public static final String MARKET_PAY_CANCEL = "market_pay_cancel";
	public static final String MARKET_BEFORE_PAY = "market_before_pay";
	public static final String MARKET_ALL = "market_all";


	/**
	 * Public keys naming deep-link fields.
	 */
	public static final String DEEP_LINK_SUB1 = "deep_link_sub1";
	public static final String DEEP_LINK_SUB2 = "deep_link_sub2";
	public static final String DEEP_LINK_VALUE = "deep_link_value";

	public void setDisableEvent(Bundle bundle) {
		Log.d(LOG_TAG, "setDisableEvent...");
		AttributionManager.getInstance().setDisableEvent(bundle);
	}

	/**
	 * 上报appsflyer事件
	 * @param customEvent 事件名称
	 * @param eventValues 事件附值
	 */
	public void sendEvent(String customEvent, Bundle eventValues) {
		// Only the event name is logged, not the values bundle.
		Log.d(LOG_TAG, "sendEvent...customEvent:" + customEvent);
		AttributionManager.getInstance().sendEvent(customEvent, eventValues);
	}

	/**
	 * 上报adjust事件
	 * @param customEvent 事件名称
	 * @param eventValues 事件附值
	 */
	public void sendAdjustEvent(String customEvent, Bundle eventValues) {
		// Same log text as the other sendEvent methods, but the event goes to the adjust path of
		// AttributionManager.
		Log.d(LOG_TAG, "sendEvent...customEvent:" + customEvent);
		AttributionManager.getInstance().sendAdjustEvent(customEvent, eventValues);
	}

	/**
	 * 上报appsflyer事件
	 * @param eventId 事件ID
	 * @param eventValues 事件附值
	 */
	public void sendEvent(int eventId, Bundle eventValues) {
		// Overload that identifies the event by an integer id instead of a name.
		Log.d(LOG_TAG, "sendEvent...eventId:" + eventId);
		AttributionManager.getInstance().sendEvent(eventId, eventValues);
	}


	/**
	 * 上报appsflyer支付事件
	 *
	 * @param productID
	 * @param cashAmount
	 * @param currencySymbol
	 */
	public void logPurchase(String productID,double cashAmount,String currencySymbol) {
		// Logs the product id, the amount and the currency together, then forwards them in the
		// same order.
		Log.d(LOG_TAG, "logPurchase...:"+productID+","+cashAmount+","+currencySymbol);
		AttributionManager.getInstance().logPurchase(productID,cashAmount,currencySymbol);
	}

	/**
	 * 代理回调用户getConversionData
	 */
	public void setProxyAppsFlyerConversionListener(OnProxyAppsFlyerConversionListener proxyListener) {
		AttributionManager.getInstance().setProxyConversionListener(proxyListener);
	}

	/**
	 * 回调代理deeplink方法
	 * 当用户使用oneink功能时，通过用户回调appsflyer的oneLinkData
	 */
	public Bundle getAppsflyerOneLinkData(Activity activity) {
		// Returns the bundle that AttributionManager produces for this activity, unchanged.
		return AttributionManager.getInstance().getOneLinkData(activity);
	}

	/**
	 * 获取appsflyer的oneLinkUrl
	 */
	public void getAppsflyerOneLinkUrl(Activity activity, Bundle oneLinkBunele, OnResultListener oneLinkListener) {
		// Returns nothing; the link URL is delivered later through oneLinkListener.
		AttributionManager.getInstance().getOneLinkUrl(activity,oneLinkBunele,oneLinkListener);
	}


	/**
	 * 获取appsflyer的Uid
	 *
	 */
	public String getAppsflyerUID(Activity activity) {
		return AttributionManager.getInstance().getUid(activity);
	}

	/**
	 * 获取sdk版本信息
	 */
	public String getVersionDesc() {
		return getVersionName() + "_" + getVersionCode()+ "_20230803_1229";
	}

	/**
	 * 获取sdk版本号
	 */
	public String getVersionName() {
		return "4.6.0.04";
	}

	/**
	 * 获取sdk版本码
	 */
	public int getVersionCode() {
		return 46004;
	}

}
