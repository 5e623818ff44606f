/*
 * Singleton that only stores the game's video and banner ad listeners; nothing in this class calls
 * them or does any ad work, and each setter replaces the listener set before it.
 */
package com.ralsatec;

import android.util.Log;

import com.ralsatec.listener.IAdBannerListener;
import com.ralsatec.listener.IAdVideoListener;

/**
 * 广告接口。本渠道没有广告服务，只保存游戏设置的回调。
 */
public class AdSdk {

    private static final String TAG = "frameLib.AdSdk";

    private volatile static AdSdk instance;

    private IAdVideoListener adVideoListener;
    private IAdBannerListener adBannerListener;

    /**
     * Double-checked lazy creation: the volatile instance field lets threads that skip the lock
     * see a fully built object.
     */
    public static AdSdk getInstance() {
        if (instance == null) {
            synchronized (AdSdk.class) {
                if (instance == null) {
                    instance = new AdSdk();
                }
            }
        }
        return instance;
    }

    private AdSdk() {
    }

    public void setAdVideoListener(IAdVideoListener listener) {
        Log.d(TAG, "setAdVideoListener");
        this.adVideoListener = listener;
    }

    public void setAdBannerListener(IAdBannerListener listener) {
        Log.d(TAG, "setAdBannerListener");
        this.adBannerListener = listener;
    }
}
