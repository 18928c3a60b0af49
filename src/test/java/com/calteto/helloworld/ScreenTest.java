/*
 * Drives the main screen through user actions and checks what the views and static app state then
 * show. It covers the genre list, tab switching, genre expansion, search, favourites with a
 * confirmation dialog, settings check boxes, buffer size, theme, wake lock and self volume with
 * the booster. Several tests call StartedApp.restart, which destroys the activity, resets settings
 * to new-process values and launches again. Whatever those tests check afterwards must therefore
 * come from saved state. The tap helper holds a view pressed while it clicks, because the code
 * under test reads isPressed.
 */
package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.LoudnessEnhancer;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, each from the app's start: tabs, genres, search, favourites and settings. */
public class ScreenTest extends StartedApp {

    @Before
    public void launchApp() {
        // Starts every test from a launched screen whose stations point at this test's port.
        launch();
    }

    @Test
    public void startShowsMainScreenWithGenres() {
        assertEquals(activity.getString(R.string.currentPlayTextHello), activity.currentPlayText.getText().toString());
        // After the start, station 1 is the current station before anything has played.
        assertEquals(1, PlayerUtils.playerState.currentPlayingStation.id);
        ExpandableListView list = activity.stationsListView;
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // The first child of the collapsed list is the header of the first genre.
        assertEquals("Поп", ((TextView) list.getChildAt(0).findViewById(R.id.lblListHeader)).getText().toString());
    }

    @Test
    public void tabsSwitch() {
        // Each tab button inflates its layout; the view checked is the last one its init sets up.
        int[] tabs = {R.id.mainTab1Btn, R.id.mainTab2Btn, R.id.mainTab3Btn, R.id.mainTab0Btn};
        int[] lastInitialised = {R.id.favoritesListView, R.id.settingsCommentBtn, R.id.diverseCommentBtn, R.id.searchStationsListView};
        for (int i = 0; i < tabs.length; i++) {
            openTab(tabs[i]);
            // ListScrollTop.tab follows the button order. The loop opens tabs 1, 2 and 3 and then
            // tab 0, so (i + 1) % 4 maps the last pass to 0.
            assertEquals((i + 1) % 4, MainActivity.ListScrollTop.tab);
            View view = activity.findViewById(lastInitialised[i]);
            // A ListView counts as set up once it has an item click listener, and any other view
            // once it has a click listener.
            assertTrue(view instanceof ListView ? ((ListView) view).getOnItemClickListener() != null : view.hasOnClickListeners());
        }
        assertNotNull(activity.stationsListView.getExpandableListAdapter());
    }

    @Test
    public void genreExpandsToStationsWithLogos() {
        ExpandableListView list = activity.stationsListView;
        // All groups start collapsed, so flat position 1 is the header of group 1.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.run(300);
        assertTrue(list.isGroupExpanded(1));
        // With group 0 collapsed and group 1 open, flat position 2 is group 1's first station.
        View row = list.getChildAt(2);
        assertEquals("Рок Канал", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
        // The row's logo must be a BitmapDrawable that holds a loaded bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.lblListItemImage)).getDrawable()).getBitmap());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        // The open genre is kept over a tab switch.
        activity.findViewById(R.id.mainTab1Btn).performClick();
        activity.findViewById(R.id.mainTab0Btn).performClick();
        host.run(100);
        // Switching tabs builds a new list, which must still have group 1 expanded.
        assertTrue(activity.stationsListView != list && activity.stationsListView.isGroupExpanded(1));
    }

    @Test
    public void genreWithoutStationListOpensEmpty() {
        // With genres' entry 3 removed, the third group must still expand but show no stations.
        RadioApplication.saveData.stationsAtGenres.genres.remove(3);
        ExpandableListView list = activity.stationsListView;
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        host.run(300);
        assertTrue(list.isGroupExpanded(2));
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(2));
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
        // "Рок Канал" contains "ро", yet the two-letter query lists nothing.
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void favouritesAddAndRemoveWithConfirmation() {
        // The first tap adds the current station 1, and no dialog is involved.
        tap(activity.favoritesBtn);
        activity.initTabs.runStation(3, false);
        tap(activity.favoritesBtn);
        assertEquals("[1, 3]", activity.favorites.toString());
        // Tapping a station that is already a favourite only asks for confirmation, so the list
        // stays the same until the dialog's positive button is pressed.
        tap(activity.favoritesBtn);
        assertEquals("[1, 3]", activity.favorites.toString());
        press(dialogShowing(string(R.string.deleteFromFavoritesMessage1)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[1]", activity.favorites.toString());
        // Favourites are saved to preferences as text, here just "1".
        assertEquals("1", saved.getString("favorites", null));
    }

    /** A finger's tap: the view is pressed while it clicks (the code reads isPressed). */
    void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // host.run lets work that the click posted finish before the caller checks.
        host.run(100);
    }

    @Test
    public void settingsCheckBoxesSurviveRestart() {
        openTab(R.id.mainTab2Btn);
        int[] boxes = {R.id.reconnectToStreamCheckBox, R.id.stopByBecomingNoisyCheckBox, R.id.playOnHeadphonesPluggedCheckBox,
                R.id.showNoStreamLoadedDialogCheckBox, R.id.showSelfVolumeSeekBarCheckBox};
        // Each click flips the value that newProcess set. Reconnect, noisy stop and self volume go
        // from on to off, and the other two go from off to on.
        for (int box : boxes) activity.findViewById(box).performClick();
        host.run(100);
        assertFalse(RadioApplication.reconnectToStreamFlg);
        assertFalse(RadioApplication.stopByBecomingNoisyFlg);
        assertTrue(RadioApplication.playOnHeadphonesPluggedFlg);
        assertTrue(RadioApplication.showNoStreamLoadedDialogFlg);
        assertFalse(RadioApplication.showSelfVolumeSeekBarFlg);
        // Turning self volume off hides the volume holder.
        assertEquals(View.GONE, activity.findViewById(R.id.volumeHolder).getVisibility());
        restart();
        // After the restart only the two boxes that became true may be checked.
        for (int box : boxes) assertTrue(((CheckBox) activity.findViewById(box)).isChecked() == (box == R.id.playOnHeadphonesPluggedCheckBox || box == R.id.showNoStreamLoadedDialogCheckBox));
        assertFalse(RadioApplication.reconnectToStreamFlg);
        assertFalse(RadioApplication.stopByBecomingNoisyFlg);
        assertTrue(RadioApplication.playOnHeadphonesPluggedFlg);
        assertTrue(RadioApplication.showNoStreamLoadedDialogFlg);
        assertEquals(View.GONE, activity.findViewById(R.id.volumeHolder).getVisibility());
    }

    @Test
    public void bufferSizeSetsTextAndReconnectTime() {
        openTab(R.id.mainTab2Btn);
        MainActivity.bufferSeekBar.setProgress(600);
        // Progress 600 gives a buffer of about 59.7 s. Its label rounds to "60 секунд", and 3/4 of
        // 59.7 gives a reconnect time of about 44.8 s, shown as 45.
        assertEquals(59.7f, RadioApplication.bufferSize, 0.05f);
        assertEquals("60 секунд", MainActivity.bufferSizeText.getText().toString());
        assertEquals(44.8f, RadioApplication.reconnectToStreamTime, 0.05f);
        assertTrue(MainActivity.reconnectToStreamCheckBox.getText().toString().contains(" 45 секунд "));
        restart();
        // The progress is rebuilt from the saved seconds, so it may be off by one.
        assertEquals(600, MainActivity.bufferSeekBar.getProgress(), 1);
        assertEquals("60 секунд", MainActivity.bufferSizeText.getText().toString());
        assertEquals(44.8f, RadioApplication.reconnectToStreamTime, 0.05f);
    }

    @Test
    public void themeSwitchRecreatesAndSurvivesRestart() {
        assertFalse(isLightTheme());
        openTab(R.id.mainTab2Btn);
        MainActivity.themeSwitch.performClick();
        host.run(300);
        // The theme switch recreates the activity, so the test takes the new instance from
        // host.main.
        activity = host.main.get();
        assertTrue(isLightTheme());
        restart();
        assertTrue(isLightTheme());
        assertTrue(MainActivity.themeSwitch.isChecked());
    }

    @Test
    public void recreatedScreenTakesNoFurtherWakeLock() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        openTab(R.id.mainTab2Btn);
        MainActivity.themeSwitch.performClick();
        host.run(300);
        // Recreation must keep the first wake lock, still held, instead of creating another.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(MainActivity.wakeLock.isHeld());
    }

    boolean isLightTheme() {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, and a nonzero data
        // means the theme is light.
        return activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0;
    }

    @Test
    public void selfVolumeAndBoosterReachThePlayer() {
        activity.volumeSeekBar.setProgress(300);
        host.run(100);
        // 300 of the 600 self-volume steps gives half volume.
        assertEquals(0.5f, RadioService._player.player.getVolume(), 0.001f);
        tap(activity.volumeBoosterCheckBox);
        press(dialogShowing(string(R.string.volumeBoosterFunctionMessage1)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(RadioApplication.volumeBoosterFlg);
        // With the booster on, the bar's maximum becomes the 12 gain steps.
        assertEquals(12, activity.volumeSeekBar.getMax());
        activity.volumeSeekBar.setProgress(5);
        host.run(100);
        LoudnessEnhancer booster = ReflectionHelpers.getField(RadioService._player.volumeBooster, "booster");
        // Progress 5 is expected to give a LoudnessEnhancer target of 500 millibels, 100 per step,
        // with the player kept at full volume.
        assertEquals(500f, booster.getTargetGain(), 0.1f);
        assertTrue(booster.getEnabled());
        assertEquals(1f, RadioService._player.player.getVolume(), 0.001f);
        restart();
        assertTrue(activity.volumeBoosterCheckBox.isChecked());
        assertEquals(5, activity.volumeSeekBar.getProgress());
        booster = ReflectionHelpers.getField(RadioService._player.volumeBooster, "booster");
        // After the restart the booster is rebuilt at the same gain from the saved progress.
        assertEquals(500f, booster.getTargetGain(), 0.1f);
        // Off again, the bar and the player return to the self volume (600 since the booster went on).
        tap(activity.volumeBoosterCheckBox);
        // Turning the booster off disables the same enhancer object.
        assertFalse(booster.getEnabled());
        assertEquals(600, activity.volumeSeekBar.getProgress());
        assertEquals(1f, RadioService._player.player.getVolume(), 0.001f);
    }

}
