// Stand-in for AppLovin MAX's interstitial: no ad network is reachable here, so every load ends in
// onAdLoadFailed with a no-fill error, on the main thread, and it is never ready to show.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, () -> "No fill");
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(Activity activity) {
        if (listener != null) {
            listener.onAdDisplayFailed(() -> adUnitId, () -> "Ad not ready");
        }
    }
}
