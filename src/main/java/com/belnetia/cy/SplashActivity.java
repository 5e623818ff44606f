/*
 * Splash screen built on the SDK's splash activity. It closes at once when it is not the task
 * root, and when the SDK reports the splash has ended it opens MainActivity and finishes itself.
 */
package com.belnetia.cy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralsatec.SdkSplashActivity;

public class SplashActivity extends SdkSplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ralsatec", "game's onCreate");
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            finish();
        }
    }

    @Override
    public void onSplashStop() {
        Log.d("ralsatec", "game's SplashActivity");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
