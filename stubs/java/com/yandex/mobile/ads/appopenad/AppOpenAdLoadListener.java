// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, as MobileAds describes.
package com.yandex.mobile.ads.appopenad;

import com.yandex.mobile.ads.common.AdRequestError;

public interface AppOpenAdLoadListener {
    void onAdLoaded(AppOpenAd ad);

    void onAdFailedToLoad(AdRequestError adRequestError);
}
