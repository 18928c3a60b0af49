// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, as MobileAds describes.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;

// A blank ad.
public class AppOpenAd {

    private AppOpenAdEventListener listener;

    public void setAdEventListener(AppOpenAdEventListener listener) {
        this.listener = listener;
    }

    // Shown, counted and dismissed at once.
    public void show(Activity activity) {
        AppOpenAdEventListener l = listener;
        if (l != null) {
            l.onAdShown();
            l.onAdImpression(null);
            l.onAdDismissed();
        }
    }
}
