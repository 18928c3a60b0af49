/*
 * Holds the process-wide state that the activity, the service, the receivers and the servers read
 * and write directly, as public static fields without accessors. onCreate keeps the instance for
 * instance(), sets up logging, Hawk storage and activity tracking, then derives the version,
 * User-Agent and server query string from the package. Ads are initialised last. The field
 * defaults apply until other code overwrites them.
 */
package com.calteto.helloworld;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;

import com.calteto.helloworld.ads.ActivityTracker;
import com.calteto.helloworld.ads.AdsUtils;
import com.calteto.helloworld.ads.AppOpenManager;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: process-wide state shared by the activity, the service and the servers, as
 * public static fields. Persisted settings are loaded into them by MainActivity.loadState.
 */
public class RadioApplication extends Application {

    /**
     * Null until onCreate assigns it; instance() hands out this value.
     */
    public static RadioApplication _radioApplication;
    private AppOpenManager appOpenManager;

    // Application and device
    public static int sdkVersion;
    /**
     * Stays 0 if the package lookup fails. "1.2" gives 1.2f, while "1.2.3" fails to parse and
     * falls back to the version code.
     */
    public static float currentAppVersion = 0f;
    /**
     * Replaced by the package name in onCreate; StaticUtils.createUserAgent falls back to it when
     * a station names no agent of its own.
     */
    public static String userAgent = "";
    public static String aboutApplication = "";
    public static boolean fullVersionFlg = false;
    public static int installerPackageName = 0;
    /**
     * Level 0, 1, 2 or 100, raised only by Billing.applyProducts when a product's level is higher.
     */
    public static int appConfiguration = 0;
    /**
     * Boxed: StaticUtils.save writes the preference only when this is non-null.
     */
    public static Boolean shouldShowAds = true;
    public static boolean isAppStarted = false;
    public static boolean isRadioApplicationAppStarted = false;
    public static boolean isRadioServiceRunning = false;
    public static boolean isExit = false;
    public static boolean isUpdateSaveData = false;
    /**
     * 0 dark, 1 light, matching the default of StaticUtils.loadTheme.
     */
    public static int theme = 0;
    public static int listItemColor = 0;
    public static int listItemCountryColor = 0;
    /**
     * Holds a colour resource id, whereas listItemColor and listItemCountryColor hold colours
     * already resolved by onActivityCreateSetTheme.
     */
    public static int progressBarBackgroundColor = R.color.transparent;
    public static int updateApplicationBtnVisibility = View.GONE;
    public static boolean isAppAfterRestart600ms = false;
    public static boolean isAppAfterResume600ms = false;
    public static int showNotificationCounter = 0;
    public static boolean saveShowPowerSaveModeDialogFlg = false;

    // Functions: permanent use and trials (until-dates come from the control server)
    public static boolean useRecordingPermanentlyFlg = false;
    public static boolean useTimerPermanentlyFlg = false;
    public static boolean showStreamTitlePermanentlyFlg = false;
    public static boolean initShowStreamTitleFlg = true;
    public static boolean showStreamTitleBillingFlg = false;
    public static boolean experimentalFunction1WorkFlg = false;
    public static boolean experimentalFunction2WorkFlg = false;
    public static String experimentalFunction1UntilDate = "";
    public static String experimentalFunction2UntilDate = "";
    public static String experimentalFunction1UntilDateStr = "";
    public static String experimentalFunction2UntilDateStr = "";

    // Stations and their update
    public static SaveData saveData = null;
    public static String mainCommandsServerUrl = "";
    public static int JsonStationsUpdatePeriodMinutes = 60;
    public static long lastJsonStationsUpdateDateMinutes = 0;
    public static boolean updateStationsCommandsServerLockFlg = false;
    public static CountDownTimer updateStationsLockTimer = null;
    public static int promo1StationId = -1;
    public static int searchHolderViewState = 0;
    public static String searchStationsStr = "";
    public static boolean isSearchKeyboardShow = false;

    // Player
    public static float bufferSize = 3f;
    /**
     * Recomputed by StaticUtils.setReconnectToStreamTime as 3/4 of bufferSize, at least 11: the
     * default buffer of 3 s gives 2.25, so 11.
     */
    public static float reconnectToStreamTime = 11f;
    public static boolean reconnectToStreamTimeFromAttributeStationFlg = false;
    public static boolean reconnectToStreamFlg = true;
    public static boolean isReconnectFlg = true;
    public static int loadFirstBytes = 0;
    public static boolean stopByPhoneFlg = false;
    /**
     * BecomingNoisyReceiver stops playback on unplug only while this is true.
     */
    public static boolean stopByBecomingNoisyFlg = true;
    public static boolean playOnHeadphonesPluggedFlg = false;
    /**
     * PlayerUtils.checkStationOnline opens the no-stream dialog and alert only while this is true.
     */
    public static boolean showNoStreamLoadedDialogFlg = false;
    public static boolean recBtnSetEnabled = false;
    /**
     * Set true when the title server poller starts and false when it is cancelled.
     */
    public static boolean streamTitle1Flg = false;

    // Volume, booster and equalizer
    public static int audioSessionId = -1;
    public static boolean isSelfVolumeInitFlg = false;
    /**
     * Full volume: setSelfVolume clamps to 0..600 and gives the player steps / 600, so 600 gives
     * 1.0 and 300 gives 0.5.
     */
    public static int selfVolumeSteps = 600;
    public static boolean showSelfVolumeSeekBarFlg = true;
    public static boolean volumeBoosterInitFlg = false;
    public static boolean enableVolumeBoosterFlg = true;
    public static boolean volumeBoosterFlg = false;
    /**
     * Converted by gainSteps2BoosterGain at 100 mB a step, so 12 gives 1200 mB, i.e. 12 dB.
     */
    public static int gainSteps = 12;
    public static int volumeBoosterGain = 0;
    public static boolean equalizerFlg = false;
    public static boolean enableEqualizerFlg = false;

    // Song title, song info and images
    public static String songTitle = "";
    public static String songTitleOld = "";
    public static boolean songTitleToggleBtnStateFlg = false;
    /**
     * 0 hides the play info, 1 shows the small cover, 2 the big cover with the song texts.
     */
    public static int playInfoState = 2;
    // 0 singer, 1 album, 2 title, 3 artwork URL, 4 big image URL
    public static List<String> playInfoHolderSongInfo = new ArrayList<>(Arrays.asList(new String[5]));
    // 0 id, 1 title, 2 credits
    public static List<String> streamingAdHolderSongInfo = new ArrayList<>(Arrays.asList(new String[3]));
    public static boolean playImageViewState = false;
    /**
     * Empty rather than null, so readers can take its length before any image has loaded.
     */
    public static byte[] bigPlayImageByteArray = new byte[0];
    public static int bigPlayImageFingerPrint = 0;

    // Video slot
    public static String videoIdDefault = "";
    public static String videoId = "";
    public static String videoNoteText = "";
    public static int videoState = 1;
    public static boolean youtubeViewStateFlg = true;
    public static boolean isYoutubeHolderLoaded = false;

    // Play file (old MediaPlayer path)
    public static RandomAccessFile playFile = null;
    public static long playFileLength = 0;
    public static boolean isPlayFileCreated = false;

    public static RadioApplication instance() {
        return _radioApplication;
    }

    public void setAppOpenManager(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so instance() already returns this object for the rest of onCreate.
        _radioApplication = this;

        Logger.addLogAdapter(new AndroidLogAdapter());
        // Hawk needs this init before any of its reads or writes.
        Hawk.init(this).build();
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // The version name is read as a float ("1.2"); one that is not a number gives the version code
        sdkVersion = Build.VERSION.SDK_INT;
        // Stays "" when the package lookup throws, so the query string then carries an empty
        // appVersion.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            try {
                currentAppVersion = Float.parseFloat(versionName);
            } catch (Exception e) {
                // Used only when the version name is not a plain number.
                currentAppVersion = packageInfo.versionCode;
            }
        } catch (Exception ignored) {
        }
        // ASCII only: it is sent as a User-Agent header
        userAgent = getPackageName();
        // Query part of the server URLs: "appVersion=1.0&sdkVersion=34&device=..."
        aboutApplication = "appVersion=" + Uri.encode(versionName) + "&sdkVersion=" + sdkVersion +
                "&device=" + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL);

        // Runs after logging, Hawk and the version fields are set up.
        AdsUtils.INSTANCE.initAds(this);
    }
}
