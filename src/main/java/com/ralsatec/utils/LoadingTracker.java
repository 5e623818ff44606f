/*
 * Singleton that shows at most one non-cancelable progress dialog at a time, attached to an
 * Activity. showLoading and hideLoading may be called from any thread. Both post their work
 * through UiDispatcher.runOnUi, and the dialog field is touched only inside those posted
 * runnables. Showing for a new activity first dismisses the old activity's dialog, and hideLoading
 * clears the field so the next show builds a new dialog.
 */
package com.ralsatec.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 请求中的加载框：只在 Activity 上显示，可在任意线程关闭
 */
public class LoadingTracker {

    private static final String TAG = "frameLib.lt";

    private volatile static LoadingTracker instance;

    /**
     * 只在主线程读写
     */
    private Dialog dialog;

    public static LoadingTracker getInstance() {
        if (instance == null) {
            synchronized (LoadingTracker.class) {
                if (instance == null) {
                    instance = new LoadingTracker();
                }
            }
        }
        return instance;
    }

    private LoadingTracker() {
    }

    public void showLoading(Context context) {
        // A dialog needs an Activity window. With any other context, no dialog appears and nothing
        // needs hiding.
        if (!(context instanceof Activity)) {
            Log.d(TAG, "not an activity, no loading");
            return;
        }
        final Activity activity = (Activity) context;
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted runnable because the activity may start finishing
                // between the call and the moment the runnable runs.
                if (activity.isFinishing()) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    // A repeated show for the same activity keeps the existing dialog, so repeated
                    // calls do not stack dialogs. There is no count, so one hideLoading closes it
                    // for all callers.
                    if (dialog.getOwnerActivity() == activity) {
                        return;
                    }
                    dismissQuietly(dialog);
                }
                Dialog d = new Dialog(activity);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Stored so that a later show can tell which activity owns the current dialog.
                d.setOwnerActivity(activity);
                d.setContentView(new ProgressBar(activity));
                if (d.getWindow() != null) {
                    // The transparent background leaves only the spinner visible.
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Neither the back key nor an outside touch can close it. Only hideLoading, or a
                // show for another activity, does.
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                d.show();
                dialog = d;
            }
        });
    }

    public void hideLoading() {
        UiDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dismissQuietly(dialog);
                    // Cleared even when dismissal failed, so the next showLoading never reuses a
                    // dead dialog.
                    dialog = null;
                }
            }
        });
    }

    private static void dismissQuietly(Dialog d) {
        try {
            if (d.isShowing()) {
                d.dismiss();
            }
        } catch (Exception e) {
            // 所属 Activity 已销毁
            Log.d(TAG, "dismiss failed:" + e);
        }
    }
}
