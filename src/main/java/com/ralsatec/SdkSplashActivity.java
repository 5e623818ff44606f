/*
 * Base splash screen for the game to subclass. It shows a full-screen, center-cropped image looked
 * up by resource name and sends the splash-end report at creation. About 1.5 seconds later it
 * calls onSplashStop on the main thread, unless the activity is finishing or has been destroyed
 * first.
 */
package com.ralsatec;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralsatec.http.SdkHttpApi;

/**
 * 闪屏基类：全屏显示闪屏图，上报闪屏结束，短暂停留后回调 onSplashStop
 */
public abstract class SdkSplashActivity extends Activity {

    private static final String TAG = "frameLib.splash";

    /**
     * 闪屏停留时间
     */
    private static final long SPLASH_DURATION = 1500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                Log.d(TAG, "splash finishing, skip stop");
                return;
            }
            Log.d(TAG, "splash stop");
            onSplashStop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // getIdentifier returns 0 when the drawable is missing; the view is then left without an
        // image instead of throwing.
        int resId = getResources().getIdentifier("ralsatec_splash", "drawable", getPackageName());
        if (resId != 0) {
            splash.setImageResource(resId);
        } else {
            Log.w(TAG, "splash drawable not found");
        }
        setContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SdkHttpApi.getInstance().reportSplashEnd(this);
        // The report goes out before the delay starts, so it is sent even if the user leaves
        // during the 1500 ms wait.
        handler.postDelayed(stopTask, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task keeps onSplashStop from running after the activity is
        // destroyed.
        handler.removeCallbacks(stopTask);
        super.onDestroy();
    }

    /**
     * 闪屏结束，由游戏打开自己的主界面
     */
    public abstract void onSplashStop();
}
