/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads is not served here).
 * Plain: initialize calls back, loads succeed with a blank ad, show() runs the shown,
 * impression and dismissed callbacks, the banner shows nothing, the rest does nothing.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    // Calls back on the main thread, as when the SDK is ready.
    public static void initialize(Context context, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }

    public static void setAgeRestrictedUser(boolean value) {
    }

    public static void setLocationConsent(boolean value) {
    }

    public static void setUserConsent(boolean value) {
    }

    public static void setAppAdAnalyticsReporting(boolean value) {
    }

    public static void enableLogging(boolean value) {
    }

    public static void enableDebugErrorIndicator(boolean value) {
    }

    public static void showDebugPanel(Context context) {
    }
}
