/*
 * Runs one payment across threads. run checks SdkInfo's forbiddenPay switch, then requests an
 * order with api.httpClient.requestOrder. On code 0 it either hands the reply to
 * api.handleIdentifyPay on the UI thread, when checksIdentity() is true and idStat is non-zero, or
 * calls purchase. purchase runs BillingStandIn.purchase on the UI thread; its onPurchased shows
 * loading again and sends confirm to TaskExecutor, which calls requestPayConfirm and reports
 * onSuccess. All failures go through postFailed, and each worker stage hides the loading view in
 * its finally.
 */
package com.ralsatec.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.SdkInfo;
import com.ralsatec.bean.SwitchInfo;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.standin.BillingStandIn;
import com.ralsatec.utils.LoadingTracker;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.TaskExecutor;
import com.ralsatec.utils.UiDispatcher;

import org.json.JSONObject;

/**
 * Pays for one order: the server makes the order (ufOrderId), the identity rules run, the
 * billing stand-in buys the goods, and the purchase is confirmed with the server. Listener
 * calls run on the UI thread.
 */
public class PayTask implements Runnable {

    private static final String TAG = "frameLib.pt";
    /**
     * An idStat equal to this skips identity handling; it is also the value used when the reply
     * has no idStat.
     */
    private static final int STATUS_IDLE = 0;
    /**
     * The log type SdkHttpApi.handleIdentifyPay puts into its failure text.
     */
    private static final int LOG_TYPE_PAY = 3;

    final SdkHttpApi api;
    final IPayListener listener;
    final Context context;
    final OrderInfo orderInfo;
    final RoleInfo roleInfo;
    final String token;

    public PayTask(SdkHttpApi api, IPayListener listener, Context context, OrderInfo orderInfo, RoleInfo roleInfo, String token) {
        this.api = api;
        this.listener = listener;
        this.context = context;
        this.orderInfo = orderInfo;
        this.roleInfo = roleInfo;
        this.token = token;
    }

    /**
     * Whether a non-zero idStat in the order reply goes to the identity handling. RepayTask, the
     * retry after a passed identity check, skips it.
     */
    boolean checksIdentity() {
        return true;
    }

    @Override
    public void run() {
        try {
            SdkInfo sdkInfo = SdkManager.getInstance().getSdkInfo();
            SwitchInfo forbiddenPay = sdkInfo != null ? sdkInfo.getForbiddenPay() : null;
            // A null SdkInfo or a missing switch lets the payment through; when the switch is on,
            // its tip becomes the failure text, and the finally still hides the loading view.
            if (forbiddenPay != null && forbiddenPay.isOn()) {
                Log.d(TAG, "p forbidden");
                postFailed(forbiddenPay.getTip());
                return;
            }

            HttpResponse hr = api.httpClient.requestOrder(context, orderInfo, roleInfo, token);
            // A missing answer or a non-200 status reports network error text before any code is
            // read.
            if (!hr.isSuccess()) {
                postFailed(api.formatNetworkError(hr));
                return;
            }
            final JSONObject json = hr.getJson();
            int code = json.optInt("code", -9999);
            if (code == 0) {
                final String ufOrderId = json.optString("ufOrderId");
                // Example: idStat 2 with checksIdentity() true sends the whole reply to
                // handleIdentifyPay with LOG_TYPE_PAY, and nothing is bought here; a reply without
                // idStat gives 0 and goes straight to purchase.
                final int idStat = json.optInt("idStat", STATUS_IDLE);
                Log.d(TAG, "p order:" + ufOrderId + ", is:" + idStat);
                if (checksIdentity() && idStat != STATUS_IDLE) {
                    UiDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            api.handleIdentifyPay(context, idStat, json, orderInfo, roleInfo, token, LOG_TYPE_PAY, listener);
                        }
                    });
                    // Returning skips purchase; the identity handler owns the rest of the flow,
                    // and the finally still hides loading.
                    return;
                }
                // purchase only hands work to the UI thread, so the finally below hides the
                // loading view while billing runs; onPurchased shows it again for the confirm
                // step.
                purchase(ufOrderId);
            } else if (code == 1001) {
                Log.d(TAG, "p rak");
                api.refreshAccessKey(context);
                postFailed(api.formatServerError(hr));
            } else if (code == 1002) {
                Log.d(TAG, "p ate");
                SdkManager.getInstance().onTokenExpired();
                postFailed(api.formatServerError(hr));
            } else {
                Log.d(TAG, "p failed code:" + code + ",msg:" + hr.msg);
                // Unlike the 1001/1002 branches, the server's raw msg is passed on; postFailed
                // turns an empty one into "pay failed".
                postFailed(hr.msg);
            }
        } catch (Exception e) {
            postFailed(api.formatExceptionMessage(e));
        } finally {
            LoadingTracker.getInstance().hideLoading();
        }
    }

    /**
     * Buys the goods of the order on the UI thread; a bought item is confirmed with the server.
     */
    private void purchase(final String ufOrderId) {
        // Read on the worker thread so the posted Runnable captures a final value.
        final String goodsId = orderInfo.getGoodsId();
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Billing needs an Activity: context is used when it is one, otherwise
                // SdkManager's current activity.
                Activity activity = context instanceof Activity ? (Activity) context : SdkManager.getInstance().getActivity();
                if (activity == null) {
                    postFailed("no activity to pay in");
                    return;
                }
                BillingStandIn.purchase(activity, goodsId, ufOrderId, new BillingStandIn.Callback() {
                    @Override
                    public void onPurchased(final String purchaseToken) {
                        // run's finally has already hidden the loading view, so it is shown again
                        // here and hidden by confirm's finally.
                        LoadingTracker.getInstance().showLoading(context);
                        // confirm does network I/O, so it is moved off the UI thread to
                        // TaskExecutor.
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                confirm(ufOrderId, goodsId, purchaseToken);
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                        Log.d(TAG, "p cancelled");
                        if (listener != null) {
                            // A cancel is reported with only the cpOrderId, bypassing postFailed,
                            // so no failure text is produced.
                            listener.onCancel(cpOrderId());
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        Log.d(TAG, "p billing failed:" + msg);
                        // An empty billing message becomes "pay failed" in postFailed.
                        postFailed(msg);
                    }
                });
            }
        });
    }

    /**
     * Runs on a worker thread: tells the server about the purchase and reports the result.
     */
    private void confirm(final String ufOrderId, final String goodsId, String purchaseToken) {
        try {
            HttpResponse hr = api.httpClient.requestPayConfirm(context, ufOrderId, goodsId, purchaseToken);
            if (!hr.isSuccess()) {
                postFailed(api.formatNetworkError(hr));
                return;
            }
            // getJson is non-null here because isSuccess checked it.
            int code = hr.getJson().optInt("code", -9999);
            if (code == 0) {
                Log.d(TAG, "pc success:" + ufOrderId);
                // onSuccess gets the server's ufOrderId, the caller's cpOrderId and the goodsId
                // that was bought.
                final String cpOrderId = cpOrderId();
                UiDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSuccess(ufOrderId, cpOrderId, goodsId);
                        }
                    }
                });
            } else if (code == 1001) {
                Log.d(TAG, "pc rak");
                api.refreshAccessKey(context);
                postFailed(api.formatServerError(hr));
            } else if (code == 1002) {
                Log.d(TAG, "pc ate");
                SdkManager.getInstance().onTokenExpired();
                postFailed(api.formatServerError(hr));
            } else {
                Log.d(TAG, "pc failed code:" + code + ",msg:" + hr.msg);
                postFailed(hr.msg);
            }
        } catch (Exception e) {
            postFailed(api.formatExceptionMessage(e));
        } finally {
            LoadingTracker.getInstance().hideLoading();
        }
    }

    /**
     * A null listener drops the failure. Example: msg null or "" reaches onFailed as "pay failed",
     * with the order's cpOrderId.
     */
    private void postFailed(final String msg) {
        if (listener == null) {
            return;
        }
        final String cpOrderId = cpOrderId();
        final String text = TextUtils.isEmpty(msg) ? "pay failed" : msg;
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(cpOrderId, text);
            }
        });
    }

    private String cpOrderId() {
        // A null orderInfo makes callbacks receive a null cpOrderId.
        return orderInfo != null ? orderInfo.getCpOrderId() : null;
    }
}
