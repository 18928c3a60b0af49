package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import radiostream.StreamServer;

/** The main screen's jobs, each from the app's start: tabs, genres, search, favourites and settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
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

    @Test
    public void startShowsMainScreenWithGenres() {
        assertEquals(activity.getString(R.string.currentPlayTextHello), activity.currentPlayText.getText().toString());
        ExpandableListView list = activity.stationsListView;
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Поп", ((TextView) list.getChildAt(0).findViewById(R.id.lblListHeader)).getText().toString());
    }

    @Test
    public void tabsSwitch() {
        int[] tabs = {R.id.mainTab1Btn, R.id.mainTab2Btn, R.id.mainTab3Btn, R.id.mainTab0Btn};
        int[] views = {R.id.favoritesListView, R.id.bufferSeekBar, R.id.buyAnnouncement, R.id.stationsExp};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            host.run(100);
            assertNotNull(activity.findViewById(views[i]));
            assertEquals((i + 1) % 4, MainActivity.ListScrollTop.tab);
        }
        assertEquals(600, MainActivity.bufferSeekBar.getMax());
        assertNotNull(activity.favoritesListView.getAdapter());
        assertNotNull(activity.stationsListView.getExpandableListAdapter());
    }

    @Test
    public void genreExpandsToStationsWithLogos() {
        ExpandableListView list = activity.stationsListView;
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.run(300);
        assertTrue(list.isGroupExpanded(1));
        View row = list.getChildAt(2);
        assertEquals("Рок Канал", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.lblListItemImage)).getDrawable()).getBitmap());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void searchByName() {
        activity.searchStationBtn.performClick();
        host.run(100);
        assertEquals(View.VISIBLE, activity.searchStationEditTextHolder.getVisibility());
        activity.searchStationEditText.setText("РОК");
        ListView results = activity.searchStationsListView;
        assertEquals(1, results.getAdapter().getCount());
        activity.searchStationEditText.setText("ро");
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void favouritesAddRemoveNextPrev() throws Exception {
        pointStationsAtStreamServer();
        tapFavourite();
        activity.initTabs.runStation(3, false);
        tapFavourite();
        assertEquals("[1, 3]", activity.favorites.toString());
        activity.initTabs.playNextStationFromFavoritesList(0);
        assertEquals(1, PlayerUtils.playerState.currentPlayingStation.id);
        activity.initTabs.playPrevStationFromFavoritesList(0);
        assertEquals(3, PlayerUtils.playerState.currentPlayingStation.id);
        tapFavourite();
        assertEquals("[1, 3]", activity.favorites.toString());
        pressOk(dialogSaying(R.string.deleteFromFavoritesMessage1));
        assertEquals("[1]", activity.favorites.toString());
        assertEquals("1", activity.getSharedPreferences("mainActivitySave", 0).getString("favorites", null));
    }

    @Test
    public void settingsCheckBoxesSurviveRestart() {
        activity.findViewById(R.id.mainTab2Btn).performClick();
        host.run(100);
        int[] boxes = {R.id.reconnectToStreamCheckBox, R.id.stopByBecomingNoisyCheckBox, R.id.playOnHeadphonesPluggedCheckBox,
                R.id.showNoStreamLoadedDialogCheckBox, R.id.showSelfVolumeSeekBarCheckBox};
        for (int box : boxes) activity.findViewById(box).performClick();
        host.run(100);
        assertFalse(RadioApplication.reconnectToStreamFlg);
        assertFalse(RadioApplication.stopByBecomingNoisyFlg);
        assertTrue(RadioApplication.playOnHeadphonesPluggedFlg);
        assertTrue(RadioApplication.showNoStreamLoadedDialogFlg);
        assertFalse(RadioApplication.showSelfVolumeSeekBarFlg);
        assertEquals(View.GONE, activity.findViewById(R.id.volumeHolder).getVisibility());
        restart();
        for (int box : boxes) assertTrue(((CheckBox) activity.findViewById(box)).isChecked() == (box == R.id.playOnHeadphonesPluggedCheckBox || box == R.id.showNoStreamLoadedDialogCheckBox));
        assertFalse(RadioApplication.reconnectToStreamFlg);
        assertFalse(RadioApplication.stopByBecomingNoisyFlg);
        assertTrue(RadioApplication.playOnHeadphonesPluggedFlg);
        assertTrue(RadioApplication.showNoStreamLoadedDialogFlg);
        assertEquals(View.GONE, activity.findViewById(R.id.volumeHolder).getVisibility());
    }

    @Test
    public void bufferSizeSetsTextAndReconnectTime() {
        activity.findViewById(R.id.mainTab2Btn).performClick();
        host.run(100);
        MainActivity.bufferSeekBar.setProgress(600);
        assertEquals(59.7f, RadioApplication.bufferSize, 0.05f);
        assertEquals("60 секунд", MainActivity.bufferSizeText.getText().toString());
        assertEquals(44.8f, RadioApplication.reconnectToStreamTime, 0.05f);
        assertTrue(MainActivity.reconnectToStreamCheckBox.getText().toString().contains(" 45 секунд "));
        restart();
        assertEquals(600, MainActivity.bufferSeekBar.getProgress(), 1);
        assertEquals("60 секунд", MainActivity.bufferSizeText.getText().toString());
        StaticUtils.setReconnectToStreamTime(1);
        assertEquals(44.8f, RadioApplication.reconnectToStreamTime, 0.05f);
    }

    @Test
    public void themeSwitchRecreatesAndSurvivesRestart() {
        assertFalse(isLightTheme());
        activity.findViewById(R.id.mainTab2Btn).performClick();
        host.run(100);
        MainActivity.themeSwitch.performClick();
        host.run(300);
        activity = host.main.get();
        assertTrue(isLightTheme());
        restart();
        assertTrue(isLightTheme());
        assertTrue(MainActivity.themeSwitch.isChecked());
    }

    boolean isLightTheme() {
        TypedValue value = new TypedValue();
        return activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0;
    }

    @Test
    public void selfVolumeAndBoosterReachThePlayer() {
        activity.volumeSeekBar.setProgress(300);
        host.run(100);
        assertEquals(0.5f, RadioService._player.player.getVolume(), 0.001f);
        activity.volumeBoosterCheckBox.setPressed(true);
        activity.volumeBoosterCheckBox.performClick();
        activity.volumeBoosterCheckBox.setPressed(false);
        pressOk(dialogSaying(R.string.volumeBoosterFunctionMessage1));
        assertTrue(RadioApplication.volumeBoosterFlg);
        assertEquals(12, activity.volumeSeekBar.getMax());
        activity.volumeSeekBar.setProgress(5);
        host.run(100);
        LoudnessEnhancer booster = ReflectionHelpers.getField(RadioService._player.volumeBooster, "booster");
        assertEquals(500f, booster.getTargetGain(), 0.1f);
        assertTrue(booster.getEnabled());
        assertEquals(1f, RadioService._player.player.getVolume(), 0.001f);
        restart();
        assertTrue(activity.volumeBoosterCheckBox.isChecked());
        assertEquals(5, activity.volumeSeekBar.getProgress());
        booster = ReflectionHelpers.getField(RadioService._player.volumeBooster, "booster");
        assertEquals(500f, booster.getTargetGain(), 0.1f);
    }
}
