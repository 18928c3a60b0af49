/*
 * Checks rules of the radio app from a launched MainActivity: saved station files must survive a
 * round trip and reject a changed bit, favourites navigation skips deleted stations and wraps,
 * search hides deleted and offline stations, the buffer size sets the reconnect time above floors,
 * and Russian count words agree with their numbers. Each test changes shared static state such as
 * RadioApplication.saveData, bufferSize and the reconnect time directly. It relies on
 * StartedApp.end and newProcess to put that state back afterwards. Timed behaviour moves forward
 * only through host.run, which lets the app run for the given milliseconds.
 */
package com.calteto.helloworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.calteto.helloworld.model.ListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screen's jobs rest on, from the started app. */
public class RulesTest extends StartedApp {

    @Before
    public void launchApp() {
        // Each test begins on the main screen, with every station URL rewritten to this test's
        // stream server port.
        launch();
    }

    @Test
    public void stationFileSignedOnSaveAndVerifiedOnLoad() throws Exception {
        String fileName = activity.getFilesDir() + "/saved.dat";
        // Saving and loading must reproduce exactly the serialized bytes of the data in memory.
        StationsFileManager.saveStationsObjectToFile(RadioApplication.saveData, fileName);
        SaveData loaded = StationsFileManager.loadStationsObjectFromFile(fileName, 1, false);
        assertArrayEquals(StaticUtils.serialize(RadioApplication.saveData), StaticUtils.serialize(loaded));
        try (RandomAccessFile file = new RandomAccessFile(new File(fileName), "rw")) {
            // The file pointer moves forward on read, so the code seeks back before writing the
            // same byte with its lowest bit flipped. For example, 0x41 is written back as 0x40.
            file.seek(100);
            int b = file.read();
            file.seek(100);
            file.write(b ^ 1);
        }
        // One changed bit must make the load fail its check and return null rather than the
        // altered data.
        assertNull(StationsFileManager.loadStationsObjectFromFile(fileName, 1, false));
        host.run(300);
        // The failed load is expected to leave an error report numbered 92 on the server object,
        // read by reflection.
        StaticUtils.ErrorSendToServer report = ReflectionHelpers.getField(activity.controlCommandsServer, "errorSendToServer");
        assertEquals(92, report.errorNumber);
    }

    @Test
    public void favouritesKeepOrderAndWrapAroundSkippingDeleted() {
        activity.favorites.addAll(Arrays.asList(1, 2, 3, 5));
        // stations is looked up by the key 2, which marks the station with id 2 deleted.
        RadioApplication.saveData.stations.get(2).isStationDeleted = 1;
        // From 1 next skips the deleted 2; from 5 next wraps to 1; previous does the same backwards.
        int[][] next = {{1, 3}, {5, 1}};
        int[][] prev = {{3, 1}, {1, 5}};
        for (int i = 0; i < next.length; i++) {
            // Each pass checks next and then previous against the station that is now playing.
            activity.initTabs.playNextStationFromFavoritesList(next[i][0]);
            assertEquals(next[i][1], PlayerUtils.playerState.currentPlayingStation.id);
            activity.initTabs.playPrevStationFromFavoritesList(prev[i][0]);
            assertEquals(prev[i][1], PlayerUtils.playerState.currentPlayingStation.id);
        }
        openTab(R.id.mainTab1Btn);
        // The favourites tab lists the same order as the field but omits the deleted 2.
        assertEquals(Arrays.asList(1, 3, 5), ids(activity.favoritesListView.getAdapter()));
    }

    @Test
    public void searchLeavesOutDeletedAndOfflineStations() {
        RadioApplication.saveData.stations.get(3).isOffline = 1;
        RadioApplication.saveData.stations.get(5).isStationDeleted = 1;
        activity.searchStationBtn.performClick();
        // "муз" is in 2's and deleted 5's adjunct, "рок" in offline 3's name, "олна" mid-word in 2's.
        String[] queries = {"муз", "рок", "олна"};
        // "рок" finds nothing because its only match, station 3, is offline.
        List<?>[] found = {Arrays.asList(2), Arrays.asList(), Arrays.asList(2)};
        for (int i = 0; i < queries.length; i++) {
            // The list is read straight after setText with no host.run, so filtering must update
            // the adapter at once.
            activity.searchStationEditText.setText(queries[i]);
            assertEquals(queries[i], found[i], ids(activity.searchStationsListView.getAdapter()));
        }
    }

    @Test
    public void reconnectTimeHasAFloorAndASavedBufferBelowThreeSecondsLoadsAsThree() {
        openTab(R.id.mainTab2Btn);
        MainActivity.bufferSeekBar.setProgress(300);
        // Progress 300 gives about 10.6 s of buffer, and 3/4 of that is about 7.95 s, under the 11
        // s floor.
        assertEquals(10.6f, RadioApplication.bufferSize, 0.05f);
        assertEquals(11f, RadioApplication.reconnectToStreamTime, 0f); // not 3/4 of it
        // The time a station's play sets: 3/4 of the buffer above the floor.
        RadioApplication.bufferSize = 40f;
        // With a 40 s buffer, 3/4 gives 30 s, which lies above the 11 s floor.
        StaticUtils.setReconnectToStreamTime(1);
        assertEquals(30f, RadioApplication.reconnectToStreamTime, 0.01f);
        saved.edit().putFloat("bufferSizeSeconds", 2f).commit();
        // loadState reads the saved 2 s and raises it to 3 s. Then 3/4 of 3 is 2.25, so the
        // reconnect time stays at 11.
        activity.loadState(false);
        assertEquals(3f, RadioApplication.bufferSize, 0f);
        assertEquals(11f, RadioApplication.reconnectToStreamTime, 0f);
    }

    @Test
    public void pluralFormsOfMinutesAndSeconds() {
        int[] minutes = {1, 2, 5, 11, 112};
        String[] minuteWords = {"минута", "минуты", "минут", "минут", "минут"};
        openTab(R.id.mainTab2Btn);
        for (int i = 0; i < minutes.length; i++) {
            // Each value goes through the listener directly, so the label shows the count with the
            // word chosen for that number.
            activity.sleepTimerSeekBarChangeListener.onProgressChanged(MainActivity.sleepTimerSeekBar, minutes[i], true);
            assertEquals(minutes[i] + " " + minuteWords[i], MainActivity.sleepTimerDurationText.getText().toString());
        }
        activity.sleepTimerSeekBarChangeListener.onProgressChanged(MainActivity.sleepTimerSeekBar, 0, true);
        // The buffer size is a count: 21 секунда, 22 секунды, 3.5 секунды; 4.96 shows as 5 and takes its word.
        float[] buffer = {3f, 3.5f, 4.96f, 12f, 21f, 22f};
        String[] bufferTexts = {"3 секунды", "3.5 секунды", "5 секунд", "12 секунд", "21 секунда", "22 секунды"};
        for (int i = 0; i < buffer.length; i++) {
            RadioApplication.bufferSize = buffer[i];
            // Clicking the settings tab again redraws the buffer label from the bufferSize just
            // set.
            activity.findViewById(R.id.mainTab2Btn).performClick();
            assertEquals(bufferTexts[i], MainActivity.bufferSizeText.getText().toString());
        }
        // The reconnect time follows "дольше": 21 секунды, but 11 секунд.
        int[] reconnect = {11, 21};
        String[] reconnectWords = {" 11 секунд ", " 21 секунды "};
        for (int i = 0; i < reconnect.length; i++) {
            RadioApplication.reconnectToStreamTime = reconnect[i];
            activity.initTabs.showReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText();
            String text = MainActivity.reconnectToStreamCheckBox.getText().toString();
            // The spaces around each number make 11 fail to match inside a larger number such as
            // 111.
            assertEquals(text, true, text.contains(reconnectWords[i]));
        }
        // The reconnect countdown follows "через": 3 секунды, 1 секунду.
        activity.playerManager.reConnect(0);
        // After 1.1 s one tick has passed, so the positive button already counts down to 2.
        host.run(1100);
        assertEquals(activity.getString(R.string.noConnectionButton1) + " 2 секунды", countdown());
        host.run(1000);
        assertEquals(activity.getString(R.string.noConnectionButton1) + " 1 секунду", countdown());
        // The negative button closes the dialog before the next step.
        activity.noConnectionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
    }

    /**
     * The countdown is shown as the text of the dialog's positive button.
     */
    String countdown() {
        return activity.noConnectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
    }

    static List<Integer> ids(ListAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        // Every row must be a ListViewItem, or the cast throws a ClassCastException.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((ListViewItem) adapter.getItem(i)).id);
        return ids;
    }
}
