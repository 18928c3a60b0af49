/*
 * Loads an app-open ad and shows it each time the whole process comes back to the foreground,
 * except over the splash screen. The constructor registers with the process lifecycle and starts
 * the first load only if AdsUtils allows app-open ads and no cap or cooldown applies. A failed
 * load is retried after 90 seconds, up to a stored attempt limit. A shown ad is dropped at once. A
 * failed show reloads right away, and a dismissal reloads unless the daily cap is reached.
 * Impressions update the shared counters that AdsUtils reads for the cap and cooldown.
 */
package com.calteto.helloworld.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.orhanobut.hawk.Hawk
import com.calteto.helloworld.R
import com.calteto.helloworld.SplashScreen
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class AppOpenManager(private var applicationContext: Context?) : DefaultLifecycleObserver, AppOpenAdEventListener {

    private var appOpenAd: AppOpenAd? = null
    private var appOpenAdLoader: AppOpenAdLoader? = null
    private var isSendingRequest = false
    /**
     * Counts consecutive failed loads and is reset only by a successful load.
     */
    private var retryAttempt = 0

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        applicationContext?.let { context ->
            // Initialize AppOpenAdLoader
            appOpenAdLoader = AppOpenAdLoader(context)
            // Set the ad load listener
            appOpenAdLoader!!.setAdLoadListener(object : AppOpenAdLoadListener {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    this@AppOpenManager.appOpenAd = appOpenAd
                    // Receive show, dismiss and impression events
                    appOpenAd.setAdEventListener(this@AppOpenManager)
                    // Reset retry attempt on successful load
                    retryAttempt = 0
                    isSendingRequest = false
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    isSendingRequest = false

                    // With the default of 2, the first and second failures schedule retries, and
                    // the third, with retryAttempt at 3, stops retrying.
                    val maxAttempt = Hawk.get(Constants.FB_MAX_ATTEMPT_REQUEST, 2L)
                    retryAttempt++
                    if (retryAttempt <= maxAttempt) {
                        val delayMillis = 90000 // 90 seconds
                        Handler(Looper.getMainLooper()).postDelayed({
                            loadAds()
                            isSendingRequest = true
                        }, delayMillis.toLong())
                    }
                }
            })
            // If this check fails, the constructor starts no load.
            if (AdsUtils.shouldShowAppOpen() && !AdsUtils.isAppOpenLimitReached()) {
                loadAds()
            }

        }
    }

    private fun loadAds() {
        val adUnitId = applicationContext?.getString(R.string.huawei_ads_app_open_id)
        // The unit id is null only when the manager was built with a null context.
        if (adUnitId != null) {
            // Create an ad request
            val adRequestConfiguration = AdRequestConfiguration.Builder(adUnitId).build()
            // Start loading the ad
            appOpenAdLoader?.loadAd(adRequestConfiguration)
            isSendingRequest = true
        }
    }

    private fun showAdIfReady() {
        val activity = ActivityTracker.getCurrentActivity()
        // This is checked first, so the splash screen is never covered by an ad.
        if (activity is SplashScreen) {
            return
        }
        // The loader is null only when no context was given, and in that case no ad can exist
        // either.
        if (!AdsUtils.shouldShowAppOpen() || AdsUtils.isAppOpenLimitReached() || (appOpenAdLoader == null)) {
            return
        }

        // Activity can be null in some cases (e.g., if activity is finishing or destroyed)
        if (activity != null && appOpenAd != null) {
            appOpenAd?.show(activity)
            appOpenAd = null // A shown ad is used up; the dismissal loads the next one
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (applicationContext != null) {
            showAdIfReady()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onAdShown() {
    }
    override fun onAdFailedToShow(adError: AdError) {
        loadAds()
    }
    override fun onAdDismissed() {
        // The daily cap counts impressions already recorded by onAdImpression.
        if (!AdsUtils.isAppOpenDailyCapReached()) {
            loadAds()
        }
    }
    override fun onAdImpression(impressionData: ImpressionData?) {
        AdsUtils.updateOpenAppCounters()
    }
    override fun onAdClicked() {}
}
