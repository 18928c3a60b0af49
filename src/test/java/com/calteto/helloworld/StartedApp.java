package com.calteto.helloworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.audiofx.AudioEffect;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;

import radiostream.StreamServer;

/** The app started as the launcher starts it, for ScreenTest and RulesTest; stopped again after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    AppHost host;
    MainActivity activity;
    StreamServer streamServer;

    @Before
    public void start() {
        RadioApplication.searchHolderViewState = 0;
        RadioApplication.searchStationsStr = "";
        newProcess();
        // The device has a loudness enhancer (the volume booster's effect).
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.toString(),
                "fe3199be-aed0-413f-87bb-11260eb63cf1", AudioEffect.EFFECT_INSERT, "Loudness Enhancer", "host"));
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void end() {
        if (streamServer != null) {
            activity.findViewById(R.id.StopBtn).performClick();
            host.run(500);
            streamServer.stop();
        }
        host.main.pause().stop().destroy();
        // The player is static: released here, while its threads still run, it can't hold up the next test.
        if (RadioService._player != null) RadioService._player.release();
        host.run(100);
        RadioService._player = null;
    }

    /** The settings as a new process holds them before loadState. */
    static void newProcess() {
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

    /** Leaves the app as the system does (pause, stop, destroy) and starts it again. */
    void restart() {
        host.main.pause().stop().destroy();
        newProcess();
        host = new AppHost();
        activity = host.launch();
    }

    void pointStationsAtStreamServer() throws Exception {
        streamServer = new StreamServer();
        int port = streamServer.start(0);
        for (Station station : RadioApplication.saveData.stations.values()) {
            StreamUrls urls = station.streamUrls.get(0);
            urls.url = urls.url.replace(":" + StreamServer.DEFAULT_PORT + "/", ":" + port + "/");
        }
    }

    /** The showing dialog whose message starts with this string. */
    AlertDialog dialogSaying(int message) {
        String text = Html.fromHtml(activity.getString(message)).toString().trim();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = shadowOf((AlertDialog) dialog).getView();
            if (dialog.isShowing() && view instanceof TextView
                    && ((TextView) view).getText().toString().startsWith(text)) return (AlertDialog) dialog;
        }
        throw new AssertionError("no dialog says " + text);
    }

    void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    void tapFavourite() {
        activity.favoritesBtn.setPressed(true);
        activity.favoritesBtn.performClick();
        activity.favoritesBtn.setPressed(false);
        host.run(100);
    }
}
