package com.calteto.helloworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calteto.helloworld.ads.AdsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import billing.StoreBilling;
import radiostream.StreamServer;

/**
 * Every test class's setup and teardown: the app started as the launcher starts it, its stations
 * pointed at the test's own stream stand-in on a free port; after each test the app is stopped
 * and the static state that tests change is put back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    AppHost host = new AppHost();
    final Application app = host.app;
    final SharedPreferences saved = app.getSharedPreferences("mainActivitySave", 0);
    final StreamServer streamServer = new StreamServer();
    int port;
    int widgetId;
    MainActivity activity;

    @Before
    public void startStreamServer() throws IOException {
        port = streamServer.start(0);
    }

    /** Launches the app as the launcher does and points its stations at this test's stream stand-in. */
    void launch() {
        activity = host.launch();
        for (Station station : RadioApplication.saveData.stations.values())
            for (StreamUrls urls : station.streamUrls.values())
                urls.url = urls.url.replace(":" + StreamServer.DEFAULT_PORT + "/", ":" + port + "/");
    }

    /** Leaves the app as the system does (pause, stop, destroy) and starts it again in a new process. */
    void restart() {
        host.main.pause().stop().destroy();
        newProcess();
        host = new AppHost();
        launch();
    }

    @After
    public void end() {
        if (activity != null) {
            if (!RadioApplication.isExit) {
                activity.stopOnButtonPress();
                host.run(300);
            }
            if (activity.playerManager.reConnectTimer != null) activity.playerManager.reConnectTimer.cancel();
            RadioService service = (RadioService) host.services.get(RadioService.class.getName()).get();
            if (service.streamLoadedTimer != null) service.streamLoadedTimer.cancel();
            host.main.pause().stop().destroy();
        }
        // The player is static: released here, while its threads still run, it can't hold up the next test.
        if (RadioService._player != null) RadioService._player.release();
        host.run(100);
        RadioService._player = null;
        streamServer.stop();
        if (MainActivity.sleepTimer != null) MainActivity.sleepTimer.cancel();
        MainActivity.sleepTimer = null;
        SleepTimer.progress = 0;
        StoreBilling.paid = false;
        RadioApplication.appConfiguration = 0;
        StaticUtils.switchAppConfiguration(0);
        RadioApplication.shouldShowAds = true;
        AdsUtils.INSTANCE.setBannerLoading(false);
        AdsUtils.onDestroyInterstitial();
        RadioApplication.songTitleToggleBtnStateFlg = false;
        MainActivity.songTitleToggleBtn = null;
        RadioApplication.songTitle = "";
        RadioApplication.songTitleOld = "";
        RadioApplication.playInfoState = 2;
        Collections.fill(RadioApplication.playInfoHolderSongInfo, null);
        Collections.fill(RadioApplication.streamingAdHolderSongInfo, null);
        PlayerUtils.checkStationOnlineLastStationId = 0;
        PlayerUtils.noStreamLoadedDialog = null;
        RadioApplication.isExit = false;
        RadioApplication.stopByPhoneFlg = false;
        RadioService.telephonyPauseFlg = false;
        MainActivity.ListScrollTop.tab = 0;
        MainActivity.ListScrollTop.tabLast = 0;
        RadioApplication.searchHolderViewState = 0;
        RadioApplication.searchStationsStr = "";
        newProcess();
    }

    /** The settings as a new process holds them before loadState. */
    private static void newProcess() {
        RadioApplication.theme = 0;
        RadioApplication.bufferSize = 3f;
        RadioApplication.reconnectToStreamTime = 11f;
        RadioApplication.reconnectToStreamFlg = true;
        RadioApplication.stopByBecomingNoisyFlg = true;
        RadioApplication.playOnHeadphonesPluggedFlg = false;
        RadioApplication.showNoStreamLoadedDialogFlg = false;
        RadioApplication.showSelfVolumeSeekBarFlg = true;
        RadioApplication.volumeBoosterInitFlg = false;
        RadioApplication.volumeBoosterFlg = false;
        RadioApplication.gainSteps = 12;
        RadioApplication.selfVolumeSteps = 600;
    }

    /** Lets the app run until the condition holds, at most 15 s. */
    void runUntil(BooleanSupplier condition) {
        for (int t = 0; t < 15000 && !condition.getAsBoolean(); t += 100) host.run(100);
        assertTrue("not within 15 s", condition.getAsBoolean());
    }

    boolean playing() {
        return PlayerUtils.playerState.get("isPlaying");
    }

    /** Presses Play (the current station, 1 after the start) and waits until it plays. */
    void play() {
        activity.playBtn.performClick();
        awaitPlaying(1);
    }

    void awaitPlaying(int stationId) {
        runUntil(() -> playing() && PlayerUtils.playerState.currentPlayingStation.id == stationId);
        host.run(700); // past the connection check InitTabs.runStation makes after 600 ms
    }

    void openTab(int button) {
        activity.findViewById(button).performClick();
        host.run(200);
    }

    /** A string resource as the screen shows it. */
    String string(int id) {
        return Html.fromHtml(activity.getString(id)).toString().trim();
    }

    /** The text a view shows: "" when it is hidden. */
    static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** A widget on the home screen, placed before the app starts. */
    void placeWidget() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
    }

    View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    /** A view of the notification RadioService shows now. */
    View notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(RadioService.noteId).contentView.apply(app, null).findViewById(id);
    }

    /** The showing dialog that holds this text, or null. */
    static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return dialog;
        return null;
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static int dialogsShown() {
        return new HashSet<>(ShadowDialog.getShownDialogs()).size();
    }

    void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        host.run(100);
    }
}
