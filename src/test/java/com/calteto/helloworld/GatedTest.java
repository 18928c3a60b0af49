package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calteto.helloworld.ads.AdsUtils;
import com.calteto.helloworld.ads.Constants;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import billing.StoreBilling;

/**
 * The jobs behind the trial or a purchase (recording, sleep timer, buy dialogs), the ads with
 * their caps, the hidden servers' jobs and the preferences export, each from the app's start.
 */
public class GatedTest extends StartedApp {

    /** A user's drag of the bar from its start to progress. */
    private static void drag(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    private static int shownToday(String counterKey) {
        Integer count = Hawk.<Map<String, Integer>>get(counterKey, new HashMap<>()).get(today());
        return count == null ? 0 : count;
    }

    // Job 10: paid, the Rec toggle records the stream; on stop the file is in the music folder.
    @Test
    public void recordsTheStreamToTheMusicFolderWhenPaid() throws Exception {
        StoreBilling.paid = true;
        launch();
        play();
        activity.recBtn.performClick();
        host.run(200);
        press(dialogShowing(StaticUtils.getMusicDirectoryPath(true)), AlertDialog.BUTTON_POSITIVE);
        host.run(500);
        assertTrue(RadioService.recordingFlg);
        // Recording starts on the restarted stream; Rec stops it once that plays.
        runUntil(() -> RadioApplication.recBtnSetEnabled);
        activity.recBtn.performClick();
        host.run(300);
        assertNotNull(dialogShowing(string(R.string.recordingSavedMessage)));
        assertFalse(activity.recBtn.isChecked());
        // The media store of the host (Robolectric) keeps the entry's file under its relative path.
        File root = app.getExternalCacheDir().getParentFile();
        try (Stream<Path> files = Files.walk(root.toPath())) {
            File file = files.map(Path::toFile).filter(f -> f.isFile() && f.getParent().endsWith("Music/Radio")
                    && f.getName().contains(PlayerUtils.playerState.currentPlayingStation.name)).findFirst().orElse(null);
            assertNotNull(file);
            assertTrue(file.length() > 0);
        }
    }

    // A 192 kbps station with a 10 s buffer: stopped while the file is shorter than the buffer's cut, it is still saved.
    @Test
    public void recordingShorterThanTheBufferIsSaved() {
        StoreBilling.paid = true;
        launch();
        RadioApplication.bufferSize = 10f;
        activity.initTabs.runStation(3, false);
        awaitPlaying(3);
        activity.recBtn.performClick();
        host.run(200);
        press(dialogShowing(StaticUtils.getMusicDirectoryPath(true)), AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> RadioApplication.recBtnSetEnabled);
        activity.recBtn.performClick();
        host.run(300);
        assertFalse(RadioService.recordingFlg);
        assertNotNull(dialogShowing(string(R.string.recordingSavedMessage)));
    }

    // Job 12: paid, the sleep timer stops playback when it runs out.
    @Test
    public void sleepTimerStopsPlaybackWhenPaid() throws Exception {
        StoreBilling.paid = true;
        launch();
        play();
        openTab(R.id.mainTab2Btn);
        drag(MainActivity.sleepTimerSeekBar, 1);
        host.run(200);
        assertEquals(1, MainActivity.sleepTimerSeekBar.getProgress());
        for (int s = 0; s < 62; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertFalse(playing());
        assertEquals(string(R.string.sleepTimerStoppingByTimer), MainActivity.sleepTimerDurationText.getText().toString());
    }

    // The trial gate of recording, the sleep timer and titles: unpaid and with no trial date, each is refused with its trial-over dialog.
    @Test
    public void unpaidRecordingSleepTimerAndTitlesAreRefused() {
        launch();
        play();
        activity.recBtn.performClick();
        host.run(200);
        dialogShowing(string(R.string.experimentalFunctionEndedMessage)).dismiss();
        assertFalse(activity.recBtn.isChecked());
        assertFalse(RadioService.recordingFlg);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        openTab(R.id.mainTab2Btn);
        drag(MainActivity.sleepTimerSeekBar, 10);
        host.run(200);
        assertEquals(0, MainActivity.sleepTimerSeekBar.getProgress());
        assertNull(MainActivity.sleepTimer);
        dialogShowing(string(R.string.experimentalFunctionEndedMessage)).dismiss();
        // A touch at the bar's start, with no timer running, is refused the same way.
        drag(MainActivity.sleepTimerSeekBar, 0);
        host.run(200);
        dialogShowing(string(R.string.experimentalFunctionEndedMessage)).dismiss();
        assertTrue(playing());
        // The title toggle is refused with its own dialog.
        openTab(R.id.mainTab3Btn);
        MainActivity.songTitleToggleBtn.performClick();
        host.run(300);
        assertFalse(MainActivity.songTitleToggleBtn.isChecked());
        assertFalse(RadioApplication.songTitleToggleBtnStateFlg);
        assertNotNull(dialogShowing(string(R.string.streamTitleFunctionEndedMessage)));
    }

    // Job 21: from the fifth launch, the banner shows, Play shows the interstitial once a day, and
    // a return to the app shows the app-open ad once a day.
    @Test
    public void adsRunThroughToTheirCallbacks() {
        Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, 4L);
        // Robolectric runs no androidx.startup provider: the test moves the process lifecycle as the device does.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hw_banner_view).getVisibility());
        play();
        assertEquals(1, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
        activity.stopBtn.performClick();
        host.run(200);
        assertEquals(1, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
        assertEquals(0, shownToday(Constants.APP_OPEN_COUNTER_TODAY));
        for (int i = 0; i < 2; i++) {
            host.main.pause().stop();
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            host.main.restart().start();
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            host.main.resume();
            host.run(200);
            assertEquals(1, shownToday(Constants.APP_OPEN_COUNTER_TODAY));
        }
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    // The rules AdsUtils applies before an interstitial: launch count, daily cap (per day) and cooldown.
    @Test
    public void interstitialFollowsLaunchCountDailyCapAndCooldown() {
        Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, 4L);
        // No app-open ad loads here, so none is left for a later test's process start.
        Hawk.put(Constants.APP_OPEN_COUNTER_TODAY, new HashMap<>(Collections.singletonMap(today(), 1)));
        launch();
        Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, 3L);
        AdsUtils.displayInterstitial(activity);
        assertEquals(0, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
        Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, 4L);

        HashMap<String, Integer> counter = new HashMap<>();
        counter.put(today(), 1);
        Hawk.put(Constants.INTERSTITIAL_COUNTER_TODAY, counter);
        AdsUtils.displayInterstitial(activity);
        assertNull(Hawk.get(Constants.INTERSTITIAL_LAST_DISPLAY_TIME));

        // A new day starts the count again; a cap of 2 reloads the ad after the first.
        counter.clear();
        counter.put("20000101", 5);
        Hawk.put(Constants.INTERSTITIAL_COUNTER_TODAY, counter);
        Hawk.put(Constants.FB_INTERSTITIAL_DAILY_CAP, 2L);
        AdsUtils.displayInterstitial(activity);
        assertEquals(1, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
        assertEquals(1, Hawk.<Map<String, Integer>>get(Constants.INTERSTITIAL_COUNTER_TODAY).size());
        host.run(100);
        AdsUtils.displayInterstitial(activity);
        assertEquals(1, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
        Hawk.put(Constants.INTERSTITIAL_LAST_DISPLAY_TIME, System.currentTimeMillis() - 61000);
        AdsUtils.displayInterstitial(activity);
        assertEquals(2, shownToday(Constants.INTERSTITIAL_COUNTER_TODAY));
    }

    // The banner belongs to its screen: a screen recreated while the last one's banner loads (the
    // theme switched twice) shows its own.
    @Test
    public void recreatedScreenShowsItsOwnBanner() {
        Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, 4L);
        Hawk.put(Constants.APP_OPEN_COUNTER_TODAY, new HashMap<>(Collections.singletonMap(today(), 1)));
        launch();
        openTab(R.id.mainTab2Btn);
        MainActivity.themeSwitch.performClick();
        MainActivity.themeSwitch.performClick();
        host.run(300);
        activity = host.main.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hw_banner_view).getVisibility());
    }

    // Job 23, unpaid: each buy button opens its dialog and the purchase ends with nothing unlocked.
    @Test
    public void buyDialogsEndUnpaidWithNothingUnlocked() {
        launch();
        openTab(R.id.mainTab3Btn);
        View[] buttons = {activity.buyFunctionsBtn, MainActivity.buySongTitleToggleBtn, MainActivity.buyAllBtn};
        int[] titles = {R.string.billingBuyFunctionsTitle, R.string.billingChoiceTitle, R.string.billingBuyAllTitle};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            press(dialogShowing(string(titles[i])), AlertDialog.BUTTON_POSITIVE);
            assertEquals(string(R.string.billingPurchaseNotCompleted), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, RadioApplication.appConfiguration);
        assertFalse(RadioApplication.useRecordingPermanentlyFlg || RadioApplication.useTimerPermanentlyFlg || RadioApplication.showStreamTitlePermanentlyFlg);
        assertTrue(RadioApplication.shouldShowAds);
        for (View button : buttons) assertEquals(View.VISIBLE, button.getVisibility());
    }

    // Job 23, paid at the store: each purchase unlocks its level and hides the buy buttons it covers.
    @Test
    public void paidPurchasesUnlockAndHideTheBuyButtons() {
        launch();
        openTab(R.id.mainTab3Btn);
        StoreBilling.paid = true;
        activity.buyFunctionsBtn.performClick();
        press(dialogShowing(string(R.string.billingBuyFunctionsTitle)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(RadioApplication.useRecordingPermanentlyFlg && RadioApplication.useTimerPermanentlyFlg);
        assertFalse(RadioApplication.showStreamTitlePermanentlyFlg);
        assertEquals(View.GONE, activity.buyFunctionsBtn.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.buySongTitleToggleBtn.getVisibility());

        MainActivity.buySongTitleToggleBtn.performClick();
        press(dialogShowing(string(R.string.billingChoiceTitle)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(RadioApplication.showStreamTitlePermanentlyFlg);
        assertEquals(View.GONE, MainActivity.buySongTitleToggleBtn.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.buyAllBtn.getVisibility());

        MainActivity.buyAllBtn.performClick();
        press(dialogShowing(string(R.string.billingBuyAllTitle)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, RadioApplication.appConfiguration);
        assertEquals(View.GONE, MainActivity.buyAllBtn.getVisibility());
        assertFalse(RadioApplication.shouldShowAds);
        assertEquals(string(R.string.billingPurchaseCompleted), ShadowToast.getTextOfLatestToast());
    }

    // The installer decides the store: installed by the second store, the dialogs name it and its billing (Billing1) buys.
    @Test
    public void secondStoreInstallBuysThroughItsBilling() throws Exception {
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.huawei.appmarket", "com.huawei.appmarket");
        launch();
        assertNotNull(activity.billing1);
        activity.buyFunctionsBtn.performClick();
        press(dialogShowing("AppGallery"), AlertDialog.BUTTON_POSITIVE);
        runStartedPurchase();
        assertEquals(string(R.string.billingPurchaseNotCompleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, RadioApplication.appConfiguration);
        StoreBilling.paid = true;
        activity.buyFunctionsBtn.performClick();
        press(dialogShowing(string(R.string.billingBuyFunctionsTitle)), AlertDialog.BUTTON_POSITIVE);
        runStartedPurchase();
        assertEquals(1, RadioApplication.appConfiguration);
        assertTrue(RadioApplication.useRecordingPermanentlyFlg);
    }

    /** The system's part: runs the activity MainActivity started for a result and hands that result back. */
    private void runStartedPurchase() throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).create().get();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.run(100);
    }

    // Remote configuration, station update, error reports (95, 97), song lookup and streaming
    // promotion reach no server here; each ends quietly while a station plays with titles.
    @Test
    public void hiddenServersJobsEndQuietly() throws Exception {
        StoreBilling.paid = true;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // no prompt: any dialog would be theirs
        launch();
        play();
        host.run(2000);
        assertTrue(activity.songTitleText.getText().toString().startsWith("test_fm - Song"));
        assertEquals(activity.songTitleText.getText().toString(), RadioApplication.songTitleOld); // the lookups started
        // Every task that the app started with execute() has ended once the serial executor runs this.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        host.run(500);
        assertEquals(AsyncTask.Status.FINISHED, activity.controlCommandsServer.getStatus());
        assertNull(activity.mainCommandsServer);
        assertEquals(0, dialogsShown());
        assertTrue(playing());
    }

    // Job 26, the title poller: its station ignores ICY titles, and the poller, unanswered, ends with the playback.
    @Test
    public void titlePollerStationIgnoresIcyTitlesAndThePollerEndsQuietly() {
        launch();
        RadioApplication.saveData.stations.get(1).offlineReason = "|+++01testfm";
        int dialogs = dialogsShown();
        play();
        host.run(4000);
        assertTrue(RadioApplication.streamTitle1Flg);
        assertEquals("", RadioApplication.songTitle);
        assertEquals(dialogs, dialogsShown());
        activity.stopBtn.performClick();
        host.run(300);
        assertFalse(RadioApplication.streamTitle1Flg);
    }

    // Job 27: this demo build exports its preferences, favourites among them, where
    // importAllSharedPreferences reads them.
    @Test
    public void demoBuildExportsPreferencesWithFavourites() {
        saved.edit().putString("favorites", "2,3").commit();
        launch();
        saved.edit().clear().commit();
        StaticUtils.importAllSharedPreferences();
        assertEquals("2,3", saved.getString("favorites", ""));
    }
}
