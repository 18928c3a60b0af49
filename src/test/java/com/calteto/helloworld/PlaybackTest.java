package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.util.ListenerSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import billing.StoreBilling;
import radiostream.StreamServer;

/**
 * Playing a station from the app's start, stopping it, a lost connection, a station that
 * delivers nothing, and the stream titles (jobs 5-8, 11, part of 26).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final StreamServer server = new StreamServer();
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private int port;
    private int widget;

    @Before
    public void setUp() throws Exception {
        port = server.start(0);
    }

    private void launch() {
        activity = host.launch();
        for (Station station : RadioApplication.saveData.stations.values())
            station.streamUrls.get(0).url = station.streamUrls.get(0).url.replace(":8000/", ":" + port + "/");
        widget = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(WidgetProvider.class, R.layout.widget);
    }

    @After
    public void tearDown() {
        server.stop();
        if (activity != null) {
            activity.stopPlayer(activity.getString(R.string.stop), true, true);
            host.run(300);
            if (activity.playerManager.reConnectTimer != null)
                activity.playerManager.reConnectTimer.cancel();
            RadioService._player.release();
            host.main.pause().stop().destroy();
            host.run(100);
        }
        StoreBilling.paid = false;
        RadioApplication.appConfiguration = 0;
        StaticUtils.switchAppConfiguration(0);
        RadioApplication.shouldShowAds = true;
        RadioApplication.songTitleToggleBtnStateFlg = false;
        RadioApplication.songTitle = "";
        RadioApplication.songTitleOld = "";
        PlayerUtils.checkStationOnlineLastStationId = 0;
        PlayerUtils.noStreamLoadedDialog = null;
        MainActivity.songTitleToggleBtn = null;
        MainActivity.ListScrollTop.tab = 0;
        MainActivity.ListScrollTop.tabLast = 0;
    }

    private void waitFor(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100)
            host.run(100);
    }

    /** Expands the first genre and taps its first station, as the user does. */
    private void tapFirstStation() {
        ExpandableListView list = activity.stationsListView;
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run(200);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
    }

    private boolean playing() {
        return PlayerUtils.playerState.get("isPlaying");
    }

    private String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String notification(int id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return text(shadowOf(manager).getNotification(RadioService.noteId).contentView.apply(host.app, null), id);
    }

    private String widget(int id) {
        return text(shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widget), id);
    }

    private int dialogsShown() {
        return new HashSet<>(ShadowDialog.getShownDialogs()).size();
    }

    /** Whether a showing dialog holds this text. */
    private boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text))
                return true;
        return false;
    }

    private boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void tappedStationPlaysFromTheStreamThroughTheLocalSocket() {
        launch();
        tapFirstStation();
        ExoPlayer[] player = new ExoPlayer[1];
        waitFor(() -> playing() && (player[0] = RadioService._player.player).getCurrentPosition() > 500, 15000);

        assertTrue(playing());
        assertEquals(Player.STATE_READY, player[0].getPlaybackState());
        assertEquals("audio/mpeg", player[0].getAudioFormat().sampleMimeType);
        assertEquals("Тест FM", activity.currentPlayText.getText().toString());
        assertFalse(activity.playBtn.isEnabled());
        assertEquals("Тест FM", notification(R.id.notificationStateTxt));
        assertEquals("Тест FM", widget(R.id.widgetStationNameTxt));
    }

    @Test
    public void stopButtonStopsAndPlayStartsTheStationAgain() {
        launch();
        tapFirstStation();
        waitFor(this::playing, 15000);

        activity.stopBtn.performClick();
        host.run(3000);
        assertFalse(playing());
        assertEquals(Player.STATE_IDLE, RadioService._player.player.getPlaybackState());
        assertTrue(activity.playBtn.isEnabled());
        assertFalse(activity.stopBtn.isEnabled());
        assertEquals("Остановлено", activity.currentPlayText.getText().toString());
        assertEquals("Остановлено", notification(R.id.notificationStateTxt));
        assertEquals("Остановлено", widget(R.id.widgetStationNameTxt));

        activity.playBtn.performClick();
        waitFor(this::playing, 15000);
        assertEquals("Тест FM", activity.currentPlayText.getText().toString());
    }

    @Test
    public void lostConnectionCountsDownToReconnectAndPlaysWhenBack() throws Exception {
        launch();
        tapFirstStation();
        waitFor(this::playing, 15000);
        int dialogs = dialogsShown();

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        waitFor(() -> activity.noConnectionDialog != null && activity.noConnectionDialog.isShowing(), 10000);
        Dialog reconnect = activity.noConnectionDialog;
        host.run(500);
        assertTrue(activity.noConnectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()
                .matches("Переподключение через [123] секунд[уы]"));
        assertEquals("Переподключение к \"Тест FM\"", activity.currentPlayText.getText().toString());

        // Offline, the countdown starts again with the same dialog.
        host.run(7000);
        assertSame(reconnect, activity.noConnectionDialog);
        assertTrue(reconnect.isShowing());
        assertEquals(dialogs + 1, dialogsShown());

        server.start(port);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(this::playing, 15000);
        assertTrue(playing());
        assertFalse(reconnect.isShowing());
    }

    @Test
    public void deadStationBringsTheNoStreamDialogOnceAndItsButtonsWork() throws Exception {
        host.app.getSharedPreferences("mainActivitySave", 0).edit().putBoolean("showNoStreamLoadedDialog", true).commit();
        launch();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Station station = RadioApplication.saveData.stations.get(1);
        station.streamUrls.get(0).url = "http://localhost:" + closed.getLocalPort() + "/test_fm_128.mp3";
        int dialogs = dialogsShown();

        tapFirstStation();
        waitFor(() -> PlayerUtils.noStreamLoadedDialog != null, 10000);
        Dialog dialog = PlayerUtils.noStreamLoadedDialog;
        ExoPlayer1 player = RadioService._player;
        host.run(6000);
        assertSame(dialog, PlayerUtils.noStreamLoadedDialog);
        assertTrue(dialog.isShowing());
        assertEquals(dialogs + 1, dialogsShown());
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
        waitFor(() -> PlayerUtils.noStreamLoadedDialog != dialog, 10000);
        Dialog second = PlayerUtils.noStreamLoadedDialog;
        assertTrue(second.isShowing());
        // 2: retry runs the station again, which still delivers nothing
        second.findViewById(R.id.sendToStationBtn).performClick();
        waitFor(() -> PlayerUtils.noStreamLoadedDialog != second, 10000);
        Dialog third = PlayerUtils.noStreamLoadedDialog;
        assertNotSame(second, third);
        // 3: the report goes to the (hidden) server and the user is told it went
        third.findViewById(R.id.sendToDeveloperBtn).performClick();
        host.run(1500);
        assertTrue(dialogShows("Тест FM"));
        assertFalse(third.isShowing());
        assertFalse(playing());
    }

    @Test
    public void icyTitlesShowWhenPaidAndTheToggleTurnsThemOffAndOn() {
        StoreBilling.paid = true;
        launch();
        tapFirstStation();
        waitFor(() -> activity.songTitleText.getText().toString().startsWith("test_fm - Song "), 15000);
        int dialogs = dialogsShown();
        assertEquals(View.VISIBLE, activity.songTitleHolder.getVisibility());
        assertTrue(activity.songTitleText.getText().toString().startsWith("test_fm - Song "));
        assertTrue(notification(R.id.notificationSongTitleTxt).startsWith("test_fm - Song "));
        assertTrue(widget(R.id.widgetSongTilteTxt).startsWith("test_fm - Song "));

        activity.mainTab3Btn.performClick();
        host.run(300);
        MainActivity.songTitleToggleBtn.performClick();
        host.run(300);
        assertEquals(View.GONE, activity.songTitleHolder.getVisibility());
        assertEquals("", notification(R.id.notificationSongTitleTxt));
        MainActivity.songTitleToggleBtn.performClick();
        waitFor(() -> activity.songTitleHolder.getVisibility() == View.VISIBLE, 6000);
        assertTrue(activity.songTitleText.getText().toString().startsWith("test_fm - Song "));
        // The song lookup and streaming promotion for each title fail quietly (hidden servers)
        host.run(2000);
        assertEquals(View.GONE, activity.streamingAdHolder.getVisibility());
        assertEquals(dialogs, dialogsShown());
    }

    @Test
    public void titleToggleRefusesUnpaidWithItsTrialOverDialog() {
        launch();
        activity.mainTab3Btn.performClick();
        host.run(300);
        MainActivity.songTitleToggleBtn.performClick();
        host.run(300);
        assertFalse(MainActivity.songTitleToggleBtn.isChecked());
        assertFalse(RadioApplication.songTitleToggleBtnStateFlg);
        assertTrue(dialogShows(activity.getString(R.string.streamTitleFunctionEndedMessage)));
    }

    @Test
    public void titlePollerStationIgnoresIcyTitlesAndThePollerEndsQuietly() {
        launch();
        RadioApplication.saveData.stations.get(1).offlineReason = "|+++01testfm";
        int dialogs = dialogsShown();
        tapFirstStation();
        waitFor(this::playing, 15000);
        host.run(4000);
        assertTrue(RadioApplication.streamTitle1Flg);
        assertEquals("", RadioApplication.songTitle);
        assertEquals(dialogs, dialogsShown());

        activity.stopBtn.performClick();
        host.run(300);
        assertFalse(RadioApplication.streamTitle1Flg);
    }

    @Test
    public void icyTitleFilteringDropsShortTitlesAndRedecodesCp1251() throws Exception {
        launch();
        Field field = RadioService._player.player.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ListenerSet<Player.Listener> listeners = (ListenerSet<Player.Listener>) field.get(RadioService._player.player);
        String[][] cases = {
                {"  abcd ", ""}, // four characters after trimming
                {"Kino - Gruppa krovi", "Kino - Gruppa krovi"},
                {new String("Кино - Группа крови".getBytes("windows-1251"), "ISO-8859-1"), "Кино - Группа крови"},
                {"Ария - Ангельская пыль", "Ария - Ангельская пыль"}};
        for (String[] c : cases) {
            RadioApplication.songTitle = "";
            Metadata metadata = new Metadata(new IcyInfo(new byte[0], c[0], null));
            listeners.sendEvent(Player.EVENT_METADATA, listener -> listener.onMetadata(metadata));
            assertEquals(c[1], RadioApplication.songTitle);
        }
    }
}
