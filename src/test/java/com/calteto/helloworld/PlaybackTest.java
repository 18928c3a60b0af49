/*
 * Each test launches the app, then plays, stops or breaks a station, and drives the main looper
 * with run and runUntil until the screen, the notification and the home-screen widget agree.
 * Network faults are staged with the local stream server (stopped, then started again on the same
 * port), a port closed before use, a socket that accepts but never answers, or a null active
 * network. ICY titles are fed straight into the player's listener set, so their filtering is
 * checked without any stream.
 */
package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.util.ListenerSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.StoreBilling;

/**
 * Playing a station from the app's start, stopping it, a lost connection, a station that
 * delivers nothing, and the stream titles with their filtering.
 */
public class PlaybackTest extends StartedApp {

    /**
     * Runs before every test's launch, so the widget(...) assertions have a placed widget to read.
     */
    @Before
    public void placeWidgetOnTheHomeScreen() {
        placeWidget();
    }

    @Test
    public void tappedStationPlaysFromTheStreamThroughTheLocalSocket() {
        launch();
        // Expands the first genre and taps its first station.
        ExpandableListView list = activity.stationsListView;
        // Position 0 is the first genre's group row; clicking it expands the group, so its first
        // station then sits at flat position 1.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Gives the list time to lay out the expanded rows before getChildAt(1) is read.
        host.run(200);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ExoPlayer[] player = new ExoPlayer[1];
        // The one-element array lets the lambda hand the player out. A position over 500 ms means
        // audio has actually advanced, not just reached READY.
        runUntil(() -> playing() && (player[0] = RadioService._player.player).getCurrentPosition() > 500);
        assertEquals(Player.STATE_READY, player[0].getPlaybackState());
        assertEquals("audio/mpeg", player[0].getAudioFormat().sampleMimeType);
        assertEquals("Тест FM", activity.currentPlayText.getText().toString());
        assertFalse(activity.playBtn.isEnabled());
        assertEquals("Тест FM", text(notification(R.id.notificationStateTxt)));
        assertEquals("Тест FM", text(widget(R.id.widgetStationNameTxt)));
    }

    @Test
    public void stopButtonStopsAndPlayStartsTheStationAgain() {
        launch();
        play();
        activity.stopBtn.performClick();
        // Three seconds of looper time let the stop reach the service, the notification and the
        // widget before they are checked.
        host.run(3000);
        assertFalse(playing());
        assertEquals(Player.STATE_IDLE, RadioService._player.player.getPlaybackState());
        assertTrue(activity.playBtn.isEnabled());
        assertFalse(activity.stopBtn.isEnabled());
        assertEquals("Остановлено", activity.currentPlayText.getText().toString());
        assertEquals("Остановлено", text(notification(R.id.notificationStateTxt)));
        assertEquals("Остановлено", text(widget(R.id.widgetStationNameTxt)));
        // The same station name returns, so stopping keeps the current station selected.
        play();
        assertEquals("Тест FM", activity.currentPlayText.getText().toString());
    }

    @Test
    public void lostConnectionCountsDownToReconnectAndPlaysWhenBack() throws Exception {
        launch();
        play();
        int dialogs = dialogsShown();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Both sides are cut: the app sees no network, and the stopped server ends the stream
        // already playing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        streamServer.stop();
        runUntil(() -> activity.noConnectionDialog != null && activity.noConnectionDialog.isShowing());
        Dialog reconnect = activity.noConnectionDialog;
        host.run(500);
        // Half a second after the dialog opens, the countdown reads 1 to 3 seconds; [уы] accepts
        // both Russian plural endings of "second".
        assertTrue(activity.noConnectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()
                .matches("Переподключение через [123] секунд[уы]"));
        assertEquals("Переподключение к \"Тест FM\"", activity.currentPlayText.getText().toString());

        // Offline, the countdown starts again with the same dialog.
        host.run(7000);
        // Seven seconds is longer than the countdown. Offline, it restarted in the same dialog,
        // and exactly one dialog was counted.
        assertSame(reconnect, activity.noConnectionDialog);
        assertTrue(reconnect.isShowing());
        assertEquals(dialogs + 1, dialogsShown());

        // The server comes back on the same port before the network does. The broadcast then tells
        // the app the network has returned, so any reconnect finds the stream up.
        streamServer.start(port);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(this::playing);
        assertFalse(reconnect.isShowing());
    }

    @Test
    public void deadStationBringsTheNoStreamDialogOnceAndItsButtonsWork() throws Exception {
        saved.edit().putBoolean("showNoStreamLoadedDialog", true).commit();
        launch();
        // Binding port 0 and closing it yields a port with nothing listening, so every connection
        // attempt is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Station station = RadioApplication.saveData.stations.get(1);
        station.streamUrls.get(0).url = "http://localhost:" + closed.getLocalPort() + "/test_fm_128.mp3";
        int dialogs = dialogsShown();

        activity.playBtn.performClick();
        runUntil(() -> PlayerUtils.noStreamLoadedDialog != null);
        Dialog dialog = PlayerUtils.noStreamLoadedDialog;
        ExoPlayer1 player = RadioService._player;
        host.run(6000);
        assertSame(dialog, PlayerUtils.noStreamLoadedDialog);
        assertTrue(dialog.isShowing());
        assertEquals(dialogs + 1, dialogsShown());
        // Six seconds after the failure, the dialog, the dialog count and the player object are
        // all unchanged, so nothing retried the station.
        assertSame(player, RadioService._player); // no replay
        assertEquals("Поток станции не найден", activity.currentPlayText.getText().toString());
        assertTrue(activity.playBtn.isEnabled());

        // 0: the first cancel only silences the alert
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Закрыть", ((TextView) dialog.findViewById(R.id.cancelBtn)).getText().toString());
        // 1: the station's site
        dialog.findViewById(R.id.openStationURLBtn).performClick();
        host.run(300);
        assertFalse(dialog.isShowing());
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://example.com/test_fm", site.getDataString());

        // A path the server does not have brings the dialog again (Play)
        station.streamUrls.get(0).url = "http://localhost:" + port + "/nothing";
        activity.playBtn.performClick();
        // Waits for a dialog other than the first one, which proves that Play raised a new dialog.
        runUntil(() -> PlayerUtils.noStreamLoadedDialog != dialog);
        Dialog second = PlayerUtils.noStreamLoadedDialog;
        assertTrue(second.isShowing());
        // 2: retry runs the station again, which still delivers nothing
        second.findViewById(R.id.sendToStationBtn).performClick();
        runUntil(() -> PlayerUtils.noStreamLoadedDialog != second);
        Dialog third = PlayerUtils.noStreamLoadedDialog;
        assertNotSame(second, third);
        // 3: the report goes to the (hidden) server and the user is told it went
        third.findViewById(R.id.sendToDeveloperBtn).performClick();
        host.run(1500);
        assertNotNull(dialogShowing("Тест FM"));
        assertFalse(third.isShowing());
        assertFalse(playing());
    }

    @Test
    public void streamEndedByTheServerEndsItsThreadAndThePlayerPlaysAgain() throws Exception {
        launch();
        play();
        // The service's streaming thread is taken before the server restarts, so the test watches
        // the thread that was serving the old connection.
        Thread stream = ((RadioService) host.services.get(RadioService.class.getName()).get()).thread;
        streamServer.stop();
        streamServer.start(port);
        // The old thread must end on its own once the server closes its side. awaitPlaying(1) then
        // proves that station 1 plays again on a new connection.
        runUntil(() -> !stream.isAlive());
        awaitPlaying(1);
    }

    @Test
    public void stationThatAnswersNothingIsDroppedByTheConnectionTimerAndTriedAgain() throws Exception {
        launch();
        // The list is synchronized because the accept thread adds to it while runUntil reads its
        // size on the test thread.
        List<Socket> accepted = Collections.synchronizedList(new ArrayList<>());
        // Closing the socket at the end of the block makes accept throw, which ends the accept
        // loop through the empty catch.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) accepted.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            RadioApplication.saveData.stations.get(1).streamUrls.get(0).url = "http://localhost:" + silent.getLocalPort() + "/test_fm_128.mp3";
            activity.playBtn.performClick();
            // A second accepted connection shows that the first, which never got an answer, was
            // dropped and the station was tried again.
            runUntil(() -> accepted.size() == 2); // after buffer + 4 s
        }
    }

    @Test
    public void icyTitlesShowWhenPaidAndTheToggleTurnsThemOffAndOn() {
        // Set before launch, because the start reads the owned products that unlock titles.
        StoreBilling.paid = true;
        launch();
        play();
        runUntil(() -> activity.songTitleText.getText().toString().startsWith("test_fm - Song "));
        assertEquals(View.VISIBLE, activity.songTitleHolder.getVisibility());
        assertTrue(text(notification(R.id.notificationSongTitleTxt)).startsWith("test_fm - Song "));
        assertTrue(text(widget(R.id.widgetSongTilteTxt)).startsWith("test_fm - Song "));

        openTab(R.id.mainTab3Btn);
        MainActivity.songTitleToggleBtn.performClick();
        host.run(300);
        assertEquals(View.GONE, activity.songTitleHolder.getVisibility());
        // Turned off, the title also disappears from the notification, not only from the screen.
        assertEquals("", text(notification(R.id.notificationSongTitleTxt)));
        MainActivity.songTitleToggleBtn.performClick();
        // After the toggle is turned back on, the test waits for the holder to show again instead
        // of using a fixed delay.
        runUntil(() -> activity.songTitleHolder.getVisibility() == View.VISIBLE);
        assertTrue(activity.songTitleText.getText().toString().startsWith("test_fm - Song "));
    }

    @Test
    public void icyTitleFilteringDropsShortTitlesAndRedecodesCp1251() throws Exception {
        launch();
        // Reads the player's private listener set by reflection, so metadata events reach the
        // app's listener exactly as a stream would deliver them.
        ListenerSet<Player.Listener> listeners = ReflectionHelpers.getField(RadioService._player.player, "listeners");
        // Each pair is the raw ICY title and the songTitle expected after it. The second input
        // holds the windows-1251 bytes of a Cyrillic title read as ISO-8859-1, the garbled text
        // the app must decode again.
        String[][] cases = {
                {"  abcd ", ""}, // four characters after trimming
                {new String("Кино - Группа крови".getBytes("windows-1251"), "ISO-8859-1"), "Кино - Группа крови"},
                {"Ария - Ангельская пыль", "Ария - Ангельская пыль"}};
        for (String[] c : cases) {
            // Cleared before each case, so a dropped title reads as "" instead of the previous
            // case's result.
            RadioApplication.songTitle = "";
            // Only the title field carries the case; the raw bytes are empty and there is no URL.
            Metadata metadata = new Metadata(new IcyInfo(new byte[0], c[0], null));
            listeners.sendEvent(Player.EVENT_METADATA, listener -> listener.onMetadata(metadata));
            assertEquals(c[1], RadioApplication.songTitle);
        }
    }
}
