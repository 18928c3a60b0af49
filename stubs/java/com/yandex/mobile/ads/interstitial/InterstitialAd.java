// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, as MobileAds describes.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

// A blank ad.
public class InterstitialAd {

    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    // Shown, counted and dismissed at once.
    public void show(Activity activity) {
        InterstitialAdEventListener l = listener;
        if (l != null) {
            l.onAdShown();
            l.onAdImpression(null);
            l.onAdDismissed();
        }
    }
}
