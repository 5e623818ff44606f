/*
 * Lazily created singleton that keeps one Context and prefers the application context. A null
 * argument is ignored and leaves any earlier value in place.
 */
package com.ralsatec.cloudgame;

import android.content.Context;

/**
 * 云游戏客户端：保存应用上下文
 */
public class CloudClientSdk {

    private volatile static CloudClientSdk instance;

    /**
     * Volatile so a context set during application startup is visible to other threads; each
     * non-null call overwrites the previous value.
     */
    private volatile Context applicationContext;

    public static CloudClientSdk getInstance() {
        if (instance == null) {
            synchronized (CloudClientSdk.class) {
                if (instance == null) {
                    instance = new CloudClientSdk();
                }
            }
        }
        return instance;
    }

    private CloudClientSdk() {
    }

    public void setApplicationContext(Context context) {
        if (context == null) {
            return;
        }
        // attachBaseContext 阶段 getApplicationContext 可能还是 null
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
    }
}
