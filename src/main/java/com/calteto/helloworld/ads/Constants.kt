package com.calteto.helloworld.ads

/**
 * Values equal their own names and act as lookup keys; changing a string loses anything stored or
 * configured under the old one.
 */
object Constants {
    const val TERM_AND_PRIVACY = "https://privacy.example/view/terms"

    const val COUNT_TIME_LAUNCH_APP = "COUNT_TIME_LAUNCH_APP"//so lan app duoc mo len den thoi diem this

    const val FB_CONFIG_N_LAUNCH_APP = "FB_CONFIG_N_LAUNCH_APP"//so lan app duoc mo len bat dau show ads cho lan thu

    const val FB_CONFIG_ENABLE_INTERSTITIAL = "FB_CONFIG_ENABLE_INTERSTITIAL"
    const val FB_CONFIG_ENABLE_APP_OPEN = "FB_CONFIG_ENABLE_APP_OPEN"

    const val FB_MAX_ATTEMPT_REQUEST = "FB_MAX_ATTEMPT_REQUEST"

    const val FB_CONFIG_ENABLE_BANNER = "FB_CONFIG_ENABLE_BANNER"

    /**
     * Counter and last-display-time keys pair with each format's cooldown and daily-cap keys.
     */
    const val APP_OPEN_COUNTER_TODAY = "APP_OPEN_COUNTER_TODAY"
    const val APP_OPEN_LAST_DISPLAY_TIME = "APP_OPEN_LAST_DISPLAY_TIME"

    const val INTERSTITIAL_COUNTER_TODAY = "INTERSTITIAL_COUNTER_TODAY"
    const val INTERSTITIAL_LAST_DISPLAY_TIME = "INTERSTITIAL_LAST_DISPLAY_TIME"
    const val FB_INTERSTITIAL_COOLDOWN = "FB_INTERSTITIAL_COOLDOWN"

    const val FB_INTERSTITIAL_DAILY_CAP = "FB_INTERSTITIAL_DAILY_CAP"

    const val FB_APP_OPEN_COOLDOWN = "FB_APP_OPEN_COOLDOWN"

    const val FB_APP_OPEN_DAILY_CAP = "FB_APP_OPEN_DAILY_CAP"
    const val DISPLAY_MANAGE_PRIVACY = "DISPLAY_MANAGE_PRIVACY"
}
