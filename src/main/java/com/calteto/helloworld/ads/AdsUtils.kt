package com.calteto.helloworld.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.View
import com.orhanobut.hawk.Hawk
import com.calteto.helloworld.R
import com.calteto.helloworld.RadioApplication
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Process-wide ad state. Every activity that calls in shares the same banner view, interstitial
 * and retry counter.
 */
object AdsUtils {
    internal var interstitialAd: InterstitialAd? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null
    var bannerView: BannerAdView? = null
    var isBannerLoading = false
    internal var retryAttempt = 0

    fun initAds(application: Application) {
        // Set GDPR params before initializing ads
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        prefs.edit().apply {
            putInt("IABTCF_gdprApplies", 0) // 0 for disable, 1 for enable
            putString("IABTCF_PurposeConsents", "11111")
            putString("IABTCF_VendorConsents", "111")
        }.apply()

        // Initialize the ads SDK
        MobileAds.initialize(application) {
            // Once initialized, set up app open ads, then load the interstitial
            RadioApplication._radioApplication?.setAppOpenManager(AppOpenManager(application))
            // This runs inside the initialize callback, so loading starts only after the SDK
            // reports it is ready.
            loadInterstitial()
        }

        // --- SDK Configuration ---
        MobileAds.setAgeRestrictedUser(false)
        MobileAds.setLocationConsent(true)
        MobileAds.setUserConsent(true)
        MobileAds.setAppAdAnalyticsReporting(true)

        // Disable logging and the debug error indicator
        MobileAds.enableLogging(false)
        MobileAds.enableDebugErrorIndicator(false)
    }

    fun startAutoRefreshBanner(activity: Activity) {
        // The stored view is reloaded with isFromMain false, so its size is not recomputed.
        if (shouldShowBanner()) {
            bannerView?.let { displayBannerWithoutCached(it, activity, false) }
        }
    }

    fun stopAutoRefreshBanner() {
        isBannerLoading = false // Reset loading state to ensure new ads can be loaded
        bannerView?.setVisibility(View.GONE) // Always hide
    }

    // A destroyed view loads no more, so a banner is destroyed only with its activity.
    @JvmStatic
    fun onDestroyBanner(bannerView: BannerAdView) {
        bannerView.destroy() // Destroy the banner view
        // The stored view's listener holds its activity, so the reference is dropped with it.
        if (this.bannerView === bannerView) this.bannerView = null
    }

    private fun getBannerAdSize(context: Context, bannerView: BannerAdView): BannerAdSize {
        var adWidthPixels = bannerView.width
        // The width is 0 before the view has been laid out, so the full screen width is used
        // instead.
        if (adWidthPixels == 0) {
            val displayMetrics: DisplayMetrics = context.getResources().getDisplayMetrics()
            adWidthPixels = displayMetrics.widthPixels
        }
        val screenDensity: Float = context.getResources().getDisplayMetrics().density
        // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392.7, which rounds to
        // 393 dp.
        val adWidth = (adWidthPixels / screenDensity).roundToInt()

        // Sticky banner size for the computed width in dp.
        return BannerAdSize.stickySize(context, adWidth)
    }

    fun displayBannerWithoutCached(bannerView: BannerAdView, activity: Activity, isFromMain: Boolean) {
        // Prevent multiple concurrent loading requests for the same view
        if (isBannerLoading && bannerView === this.bannerView) {
            return
        }

        // Every new view is stored, so startAutoRefreshBanner and stopAutoRefreshBanner act on the
        // most recently displayed view.
        this.bannerView = bannerView // Always assign, even if hidden

        // Set banner size if it's the main screen (responsive banner)
        if (isFromMain) {
            // Only the main screen recomputes its size. Other callers, including
            // startAutoRefreshBanner (which passes false), keep whatever size the view already
            // has.
            bannerView.setAdSize(getBannerAdSize(activity, bannerView))
        }

        bannerView.setAdUnitId(activity.getString(R.string.huawei_ads_banner_id))
        bannerView.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                isBannerLoading = false
                // Destroy the banner if the activity is already gone
                if (activity.isDestroyed) {
                    bannerView.destroy()
                    return
                }
                // Only show the banner if it should be displayed
                if (shouldShowBanner()) {
                    bannerView.setVisibility(View.VISIBLE)
                } else {
                    bannerView.setVisibility(View.GONE) // Keep it hidden if not allowed
                }
            }

            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                isBannerLoading = false
                bannerView.setVisibility(View.GONE) // Hide on failure
            }

            override fun onAdClicked() {
                // Called when a user interacts with the ad
            }

            override fun onImpression(impressionData: ImpressionData?) {
                // Called when the ad impression is recorded
                // Data about the impression is passed as a parameter
            }

            override fun onLeftApplication() {
                // Called when the user is about to leave the app (e.g., when tapping on the ad)
            }

            override fun onReturnedToApplication() {
                // Called when the user returns to the app from an opened ad
            }
        })
        bannerView.loadAd(AdRequest.Builder().build())
        // This is set after the request is issued and cleared by both load callbacks or by
        // stopAutoRefreshBanner. While it is true, further display calls for this view return early.
        isBannerLoading = true // Set loading state to true
    }

    private fun loadInterstitial() {
        val context = RadioApplication.instance().applicationContext
        // If ads are not eligible at this point, the loader stays null. loadInterstitialAd then
        // does nothing until this method runs again.
        if (!shouldShowInterstitial()) {
            return
        }

        // Initialize InterstitialAdLoader
        interstitialAdLoader = InterstitialAdLoader(context)
        // Set the ad load listener
        interstitialAdLoader!!.setAdLoadListener(object : InterstitialAdLoadListener {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                this@AdsUtils.interstitialAd = interstitialAd
                // Reset retry attempt on successful load
                retryAttempt = 0
            }

            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                // retryAttempt is incremented before the comparison. With the default of 2, a
                // failed load is retried twice, so there are at most three requests, 90 s apart.
                // Only a successful load resets the counter, so once the retries are used up,
                // later failures schedule none.
                val maxAttempt = Hawk.get(Constants.FB_MAX_ATTEMPT_REQUEST, 2L)
                retryAttempt++
                if (retryAttempt <= maxAttempt) {
                    val retryDelayMillis = 90000 // 90 seconds
                    // This calls loadInterstitialAd rather than loadInterstitial, so the same
                    // loader and listener are reused and eligibility is not checked again.
                    Handler(Looper.getMainLooper()).postDelayed({ this@AdsUtils.loadInterstitialAd() }, retryDelayMillis.toLong())
                }
            }
        })

        // Load the interstitial ad
        loadInterstitialAd()
    }

    fun loadInterstitialAd() {
        val adUnitId = RadioApplication.instance().applicationContext.getString(R.string.huawei_ads_interstitial_id)
        // Create an ad request
        val adRequestConfiguration = AdRequestConfiguration.Builder(adUnitId).build()
        // Start loading the ad
        interstitialAdLoader?.loadAd(adRequestConfiguration)
    }

    @JvmStatic
    fun displayInterstitial(activity: Activity) {
        if (!shouldShowInterstitial()) {
            return
        }

        // --- LIMITING LOGIC (JUST 'IF' CONDITIONS) ---
        if (isInterstitialLimitReached()) {
            return  // Don't show interstitial if daily cap is reached or cooldown is active
        }
        // --- END LIMITING LOGIC ---

        // None is loaded after the daily cap was reached on dismissal or the loader was released,
        // so this call starts the load for the next display.
        if (interstitialAd == null) loadInterstitial()
        interstitialAd?.let { ad ->
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdDismissed() {
                    // The same ad is not kept for reuse, so its listener is detached and the
                    // reference dropped.
                    interstitialAd?.setAdEventListener(null) // Clean up listener
                    interstitialAd = null // Set to null after dismissal

                    // The impression has already been counted here, so the cap check includes the
                    // ad just dismissed. With a cap of 1, no new ad is loaded after the first
                    // until a later display starts one.
                    if (!isInterstitialDailyCapReached()) { // Check daily cap after dismissal
                        loadInterstitialAd()
                    }
                }

                override fun onAdFailedToShow(adError: AdError) {
                    interstitialAd?.setAdEventListener(null) // Clean up listener
                    // A failed show did not count toward the cap, so this reload skips the cap
                    // check.
                    interstitialAd = null // Set to null if failed to show

                    // If ad failed to show, reload immediately
                    loadInterstitialAd()
                }

                override fun onAdShown() {
                    // Called when an ad is shown
                }

                // Counters move on impression, not on show. The cap and cooldown therefore only
                // count ads that actually recorded an impression.
                override fun onAdImpression(impressionData: ImpressionData?) {
                    // Update counters when an impression has been recorded.
                    updateInterstitialCounters()
                }

                override fun onAdClicked() {
                    // Called when a user interacts with the ad
                }
            })
            ad.show(activity)
        }
    }

    @JvmStatic
    fun onDestroyInterstitial() {
        // After this, loadInterstitialAd does nothing, because the loader is null until
        // loadInterstitial runs again (at the next display).
        interstitialAdLoader?.setAdLoadListener(null) // Clean up listener for the loader
        interstitialAdLoader = null // Set loader to null

        interstitialAd?.setAdEventListener(null) // Clean up listener for the ad
        interstitialAd = null // Set ad to null
    }

    // Eligibility checks: ads enabled, format enabled by remote config, and enough app launches.
    // Impression counters are updated only in the onAdImpression callbacks.
    internal fun shouldShowBanner(): Boolean {

        val countTimeLaunchApp = Hawk.get(Constants.COUNT_TIME_LAUNCH_APP,0L)
        val fbConfigNLaunchApp = Hawk.get(Constants.FB_CONFIG_N_LAUNCH_APP,4L)
        val shouldShowBannerByFirebaseConfig =  Hawk.get(Constants.FB_CONFIG_ENABLE_BANNER,true)
        // A launch count below the threshold hides the ad. With the default of 4, a count of 3
        // shows nothing. The !! throws if shouldShowAds is still null.
        return (RadioApplication.shouldShowAds!! && shouldShowBannerByFirebaseConfig && (countTimeLaunchApp >= fbConfigNLaunchApp))
    }

    private fun shouldShowInterstitial(): Boolean {
        val countTimeLaunchApp = Hawk.get(Constants.COUNT_TIME_LAUNCH_APP,0L)
        val fbConfigNLaunchApp = Hawk.get(Constants.FB_CONFIG_N_LAUNCH_APP,4L)
        val shouldShowInterstitialByFirebaseConfig =  Hawk.get(Constants.FB_CONFIG_ENABLE_INTERSTITIAL,true)

        return (RadioApplication.shouldShowAds!! && shouldShowInterstitialByFirebaseConfig
                && (countTimeLaunchApp>= fbConfigNLaunchApp))
    }

    fun shouldShowAppOpen(): Boolean {
        val countTimeLaunchApp = Hawk.get(Constants.COUNT_TIME_LAUNCH_APP,0L)
        val fbConfigNLaunchApp = Hawk.get(Constants.FB_CONFIG_N_LAUNCH_APP,4L)
        val shouldShowAppOpenByFirebaseConfig =  Hawk.get(Constants.FB_CONFIG_ENABLE_APP_OPEN,true)
        return (RadioApplication.shouldShowAds!! && shouldShowAppOpenByFirebaseConfig && (countTimeLaunchApp>= fbConfigNLaunchApp))
    }

    fun showAdsMediationDebugger(context: Context) {
        MobileAds.showDebugPanel(context)
    }

    private fun isInterstitialDailyCapReached(): Boolean {
        val maxAdsPerDay = Hawk.get(Constants.FB_INTERSTITIAL_DAILY_CAP, 1L)
        val counterToday = Hawk.get<MutableMap<String, Int>>(Constants.INTERSTITIAL_COUNTER_TODAY, mutableMapOf())
        val currentDateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        // The key is the local date in yyyyMMdd form. When the date changes, the stored key no
        // longer matches, so the count starts again from 0.
        val currentCount = counterToday[currentDateKey] ?: 0
        // If maxAdsPerDay is 0, no daily cap is applied.
        return maxAdsPerDay != 0L && currentCount >= maxAdsPerDay
    }

    // Checks if the interstitial ad is still in its cooldown period.
    private fun isInterstitialCooldownActive(): Boolean {
        // The cooldown is measured in minutes. With the default of 1 it is 1 * 60 * 1000 = 60,000
        // ms after the last recorded impression.
        val cooldownMinutes = Hawk.get(Constants.FB_INTERSTITIAL_COOLDOWN, 1L)
        val lastDisplayTime = Hawk.get<Long?>(Constants.INTERSTITIAL_LAST_DISPLAY_TIME, null)
        // If cooldownMinutes is 0, no cooldown is applied.
        // If lastDisplayTime is null, it means no ad has been shown yet, so no cooldown is active.
        return cooldownMinutes != 0L && lastDisplayTime != null && (System.currentTimeMillis() - lastDisplayTime) < (cooldownMinutes * 60 * 1000)
    }

    // Checks if any limiting condition (daily cap or cooldown) is active.
    private fun isInterstitialLimitReached(): Boolean {
        return isInterstitialDailyCapReached() || isInterstitialCooldownActive()
    }

    // Updates the interstitial ad impression counters.
    // This should be called once an ad impression has been recorded.
    private fun updateInterstitialCounters() {
        val counterToday = Hawk.get<MutableMap<String, Int>>(Constants.INTERSTITIAL_COUNTER_TODAY, mutableMapOf())
        val currentDateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        val count = (counterToday[currentDateKey] ?: 0) + 1
        // The map never holds more than one entry, so earlier days' counts are dropped instead of
        // accumulating.
        counterToday.clear() // Keep only today's entry
        counterToday[currentDateKey] = count
        Hawk.put(Constants.INTERSTITIAL_COUNTER_TODAY, counterToday) // Save updated map

        Hawk.put(Constants.INTERSTITIAL_LAST_DISPLAY_TIME, System.currentTimeMillis()) // Save current time for cooldown
    }

    fun isAppOpenDailyCapReached(): Boolean {
        val maxAdsPerDay = Hawk.get(Constants.FB_APP_OPEN_DAILY_CAP, 1L)
        val counterToday = Hawk.get<MutableMap<String, Int>>(Constants.APP_OPEN_COUNTER_TODAY, mutableMapOf())
        val currentDateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        val currentCount = counterToday[currentDateKey] ?: 0
        // If maxAdsPerDay is 0, no daily cap is applied.
        return maxAdsPerDay != 0L && currentCount >= maxAdsPerDay
    }

    // Checks if the app open ad is still in its cooldown period.
    fun isAppOpenCooldownActive(): Boolean {
        val cooldownMinutes = Hawk.get(Constants.FB_APP_OPEN_COOLDOWN, 1L)
        val lastDisplayTime = Hawk.get<Long?>(Constants.APP_OPEN_LAST_DISPLAY_TIME, null)
        // If cooldownMinutes is 0, no cooldown is applied.
        // If lastDisplayTime is null, it means no ad has been shown yet, so no cooldown is active.
        return cooldownMinutes != 0L && lastDisplayTime != null && (System.currentTimeMillis() - lastDisplayTime) < (cooldownMinutes * 60 * 1000)
    }

    // Checks if any limiting condition (daily cap or cooldown) is active.
    fun isAppOpenLimitReached(): Boolean {
        return isAppOpenDailyCapReached() || isAppOpenCooldownActive()
    }

    // Updates the app open ad impression counters.
    // This should be called once an ad impression has been recorded.
    fun updateOpenAppCounters() {
        val counterToday = Hawk.get<MutableMap<String, Int>>(Constants.APP_OPEN_COUNTER_TODAY, mutableMapOf())
        val currentDateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        val count = (counterToday[currentDateKey] ?: 0) + 1
        counterToday.clear() // Keep only today's entry
        counterToday[currentDateKey] = count
        Hawk.put(Constants.APP_OPEN_COUNTER_TODAY, counterToday) // Save updated map

        Hawk.put(Constants.APP_OPEN_LAST_DISPLAY_TIME, System.currentTimeMillis()) // Save current time for cooldown
    }
}
