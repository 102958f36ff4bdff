/*
 * Stand-in for the ad SDK's manager (splash and exit ads). There is no ad to show: each container
 * reports its ad as finished when opened, so the app goes on as after an ad.
 */
package com.dalsaria.euthenia.manager;

import android.content.Context;

import com.dalsaria.euthenia.ui.IAdContainer;

public class DalsariaAdManager {
    private static final DalsariaAdManager instance = new DalsariaAdManager();

    public static void init(Context context, String appKey, String appSecret, String channel) {
    }

    public static DalsariaAdManager getInstance() {
        return instance;
    }

    public IAdContainer createSplashAdContainer(Context context) {
        return new EndedAd();
    }

    public IAdContainer createExitAdContainer(Context context) {
        return new EndedAd();
    }

    public boolean isExitOrSplashShowing() {
        return false;
    }

    private static class EndedAd implements IAdContainer {
        private OnAdDisplayListener listener;

        public void setOnAdDisplayListener(OnAdDisplayListener listener) {
            this.listener = listener;
        }

        public void open(boolean flag) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }
}
