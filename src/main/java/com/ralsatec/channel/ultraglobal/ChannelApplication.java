/*
 * Application subclass that initializes Global in attachBaseContext, before onCreate runs. It
 * passes the base context it was given, which is already available at that point.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ralsatec.global.global.Global;

/**
 * 渠道Application：在 attach 阶段准备好海外SDK（Global）的配置
 */
public class ChannelApplication extends Application {

    private static final String TAG = "frameLib.capp";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d(TAG, "attach");
        Global.getInstance().init(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "oc");
    }
}
