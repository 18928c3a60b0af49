/*
 * Sends native ad "requested" and "shown" events to Firebase Analytics, using the application
 * context from RadioApplication.instance().
 */
package com.calteto.helloworld.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.calteto.helloworld.RadioApplication

object TrackingUtils {

    fun nativeAdRequest() {
        // The bundle stays empty, so each event carries only its name.
        val params = Bundle()
        FirebaseAnalytics.getInstance(RadioApplication.instance().applicationContext).logEvent("native_ad_requested", params)
    }

    fun nativeAdShown() {
        val params = Bundle()
        FirebaseAnalytics.getInstance(RadioApplication.instance().applicationContext).logEvent("native_ad_shown", params)

    }

}
