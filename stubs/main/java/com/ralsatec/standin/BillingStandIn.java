/*
 * STAND-IN for Google Play Billing (no store is reachable here).
 * A purchase answers at once, on the caller's thread. By default nothing is paid: every purchase
 * ends in onCancelled. Only a test's own call setPaidForTest(true) makes purchases succeed, each
 * with a fresh purchase token.
 */
package com.ralsatec.standin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class BillingStandIn {

    private static final String TAG = "standin.Billing";

    private static volatile boolean paid = false;

    public interface Callback {
        void onPurchased(String purchaseToken);

        void onCancelled();

        void onFailed(String msg);
    }

    private BillingStandIn() {
    }

    /**
     * For tests only: true makes the following purchases succeed.
     */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static void purchase(Activity activity, String goodsId, String orderId, Callback callback) {
        if (callback == null) {
            Log.e(TAG, "purchase without callback");
            return;
        }
        if (activity == null) {
            callback.onFailed("activity is null");
            return;
        }
        if (TextUtils.isEmpty(goodsId)) {
            callback.onFailed("goods id is empty");
            return;
        }
        if (!paid) {
            Log.d(TAG, "purchase " + goodsId + " order " + orderId + ": not paid");
            callback.onCancelled();
            return;
        }
        String token = "pt-" + UUID.randomUUID();
        Log.d(TAG, "purchase " + goodsId + " order " + orderId + ": paid");
        callback.onPurchased(token);
    }
}
