// Stand-in for the Yandex Mobile Ads SDK (not served here): plain, as MobileAds describes.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
