/*
 * Shows a non-cancelable alert reminding a tourist user to bind an account, with texts looked up
 * by resource name through ResUtils. The positive button only closes it. When idStat is non-zero,
 * a second button closes it and opens the identify dialog through UiDispatcher with that value;
 * the identify result is only logged. Nothing is shown when the activity is null or finishing.
 */
package com.ralsatec.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ralsatec.listener.ICommonListener;
import com.ralsatec.utils.ResUtils;
import com.ralsatec.utils.UiDispatcher;

/**
 * 游客提示：提醒游客绑定账号；需要实名时可从这里打开实名认证
 */
public class TouristTipDialog {

    private static final String TAG = "frameLib.ttd";

    private final Activity activity;
    /**
     * Passed unchanged to UiDispatcher.showIdentifyDialog; zero means no identify button is
     * offered.
     */
    private final int idStat;

    public TouristTipDialog(Activity activity, int idStat) {
        this.activity = activity;
        this.idStat = idStat;
    }

    public void display() {
        // An absent or finishing activity gets no dialog; the call only logs and returns.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "no activity for tourist tip");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ResUtils.getString(activity, "hu_text_tourist_title"))
                .setMessage(ResUtils.getString(activity, "hu_text_tourist_message"))
                .setCancelable(false)
                .setPositiveButton(ResUtils.getString(activity, "hu_text_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (idStat != 0) {
            builder.setNegativeButton(ResUtils.getString(activity, "hu_text_tourist_identify"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The tip is dismissed first, so the identify dialog opens on its own rather
                    // than over the tip.
                    UiDispatcher.showIdentifyDialog(idStat, new ICommonListener() {
                        @Override
                        public void onSuccess(int code, String msg) {
                            Log.d(TAG, "tourist identify success");
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            Log.d(TAG, "tourist identify failed code:" + code + ",msg:" + msg);
                        }
                    });
                }
            });
        }
        builder.show();
        Log.d(TAG, "tourist tip shown, is:" + idStat);
    }
}
