/*
 * Must run on the UI thread because it builds a TouristTipDialog and calls the listener directly.
 * It shows the tip when an Activity that is not finishing is available. It then reports login
 * success with the given UserInfo whether or not the tip was shown.
 */
package com.ralsatec.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralsatec.bean.UserInfo;
import com.ralsatec.dialog.TouristTipDialog;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.utils.SdkManager;

import org.json.JSONObject;

/**
 * Runs on the UI thread for a tourist login (idStat 2, touristStat 1): shows the tourist tip
 * and then completes the login.
 */
public class TouristLoginTask implements Runnable {

    private static final String TAG = "frameLib.tlt";
    /**
     * Used as the idStat for the dialog when the response has no idStat field.
     */
    private static final int STATUS_TOURIST = 2;

    private final JSONObject response;
    private final Context context;
    private final ILoginListener listener;
    private final UserInfo userInfo;

    public TouristLoginTask(SdkHttpApi api, JSONObject response, Context context, ILoginListener listener, UserInfo userInfo) {
        this.response = response;
        this.context = context;
        this.listener = listener;
        this.userInfo = userInfo;
    }

    @Override
    public void run() {
        // context is used when it is an Activity, otherwise SdkManager's activity; a finishing
        // Activity is skipped because a dialog cannot be shown on it.
        Activity activity = context instanceof Activity ? (Activity) context : SdkManager.getInstance().getActivity();
        if (activity != null && !activity.isFinishing()) {
            new TouristTipDialog(activity, response.optInt("idStat", STATUS_TOURIST)).display();
        } else {
            Log.d(TAG, "no activity for the tourist tip");
        }
        // onSuccess is called right after display() returns, not when the tip is closed.
        if (listener != null) {
            listener.onSuccess(userInfo);
        }
    }
}
