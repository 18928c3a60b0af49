/*
 * Tests the app's controls that live outside the main screen by driving them as the device would
 * and watching the player react. Each test first sets saved preferences, permissions or a placed
 * widget, then calls launch() and sends a click, broadcast, key or listener callback. Between
 * steps host.run advances the main looper in 50 ms slices and creates any services the app
 * started. Results are read from PlayerUtils.playerState, the activity's play text, the widget's
 * views and Robolectric's records of started activities, stopped services and unbound connections.
 */
package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import billing.StoreBilling;

/**
 * The controls outside the main screen: notification, widget, media buttons, headphones, calls and
 * audio focus, exit and the notification-permission prompt, each from the app's start.
 */
public class ControlsTest extends StartedApp {

    /** Favourites 1, 3 and 5 saved earlier. */
    @Before
    public void saveFavourites() {
        // commit() writes synchronously, so launch() already sees these favourites. Next therefore
        // goes from station 1 to 3, and previous goes from 3 back to 1.
        saved.edit().putString("favorites", "1,3,5").commit();
    }

    /**
     * Clicks do their work through posted messages and service start commands, so the 300 ms run
     * lets both reach the player before the next step.
     */
    private void click(View view) {
        view.performClick();
        host.run(300);
    }

    /**
     * The reason is a string resource id. The stopped player shows that string's text, such as
     * R.string.stopByPhone, in place of the station name.
     */
    private void assertStopped(int reason) {
        host.run(500);
        assertTrue("stopped", PlayerUtils.playerState.get("isStopping"));
        assertEquals(app.getString(reason), activity.currentPlayText.getText().toString());
    }

    /**
     * Only an ACTION_DOWN event is built. The receivers under test act on a single key-down.
     */
    private Intent key(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Runs what ends the app and lets its exit timer run out, with System.exit refused. */
    private void assertExits(Runnable action) {
        // This stays null unless the app tries to exit within the action or the following second.
        SecurityException refused = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {}

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
            host.run(1000);
        } catch (SecurityException e) {
            refused = e;
        } finally {
            // Clearing the manager in finally keeps later tests able to run whether or not an exit
            // was caught.
            System.setSecurityManager(null);
        }
        // This fails both when no exit happened (null) and when the exit used a non-zero status.
        assertEquals("System.exit(0)", refused == null ? null : refused.getMessage());
    }

    @Test
    public void notificationButtonsPlayStopSwitchFavouritesAndExit() {
        launch();
        play();
        // The notification's play button toggles playback: the first click stops, the second
        // starts the last station again.
        click(notification(R.id.notificationPlayBtn));
        assertStopped(R.string.stop);
        click(notification(R.id.notificationPlayBtn));
        awaitPlaying(1);
        assertEquals(View.VISIBLE, notification(R.id.notificationNextBtn).getVisibility());
        click(notification(R.id.notificationNextBtn));
        awaitPlaying(3);
        click(notification(R.id.notificationPrevBtn));
        awaitPlaying(1);
        // The exit button is clicked inside assertExits so its System.exit call is captured.
        assertExits(() -> click(notification(R.id.notificationExitBtn)));
    }

    @Test
    public void widgetButtonsMirrorAndDrivePlayback() {
        StoreBilling.paid = true; // stream titles are bought, so the song text shows and searches
        placeWidget();
        launch();
        click(widget(R.id.playStopBtn));
        awaitPlaying(1);
        host.run(1500);
        assertEquals("Тест FM", text(widget(R.id.widgetStationNameTxt)));
        assertEquals(View.VISIBLE, widget(R.id.nextBtn).getVisibility());
        String song = text(widget(R.id.widgetSongTilteTxt));
        assertTrue(song, song.contains(" - Song "));
        // Tapping the song title starts a web search activity for the title rather than changing
        // playback.
        click(widget(R.id.widgetSongTilteTxt));
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        click(widget(R.id.nextBtn));
        awaitPlaying(3);
        click(widget(R.id.prevBtn));
        awaitPlaying(1);
        click(widget(R.id.playStopBtn));
        assertStopped(R.string.stop);
        click(widget(R.id.widgetStationNameTxt));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetPlayWithoutTheAppOpensIt() {
        StaticUtils._activity = null; // no activity in this process yet
        placeWidget();
        // The update the device sends when the widget is placed wires its buttons.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // The update broadcast is delivered on the main looper, so a short run is needed before
        // the buttons are wired.
        host.run(100);
        click(widget(R.id.playStopBtn));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaButtonsThroughSessionAndRemoteControlReceiver() {
        launch();
        // The session must already be active for media-button keys to reach its callback.
        assertTrue(activity.mediaSessionCompat.isActive());
        // A key for the app's media-button receiver: MediaButtonReceiver hands it to
        // MediaPlaybackService, whose session callback acts on it.
        Intent session = key(KeyEvent.KEYCODE_MEDIA_PLAY).setClassName(app, "androidx.media.session.MediaButtonReceiver");
        app.sendBroadcast(session);
        awaitPlaying(1);
        app.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_NEXT).setClassName(app, "androidx.media.session.MediaButtonReceiver"));
        awaitPlaying(3);
        // A device delivers an app-wide MEDIA_BUTTON broadcast to the receivers registered at run
        // time only: here the RemoteControlReceiver that onResume registered.
        BroadcastReceiver remote = null;
        // The intent-filter check picks the RemoteControlReceiver registered for MEDIA_BUTTON from
        // the receivers registered at run time.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.broadcastReceiver instanceof RemoteControlReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_MEDIA_BUTTON))
                remote = wrapper.broadcastReceiver;
        // Calling onReceive directly hands the key straight to that receiver without the broadcast
        // system.
        remote.onReceive(app, key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        awaitPlaying(1);
        remote.onReceive(app, key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertStopped(R.string.stop);
    }

    @Test
    public void headphonesPlugInPlaysAndUnplugStopsWithItsReason() {
        saved.edit().putBoolean("playOnHeadphonesPlugged", true).commit();
        launch();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        awaitPlaying(1);
        // MainActivity and RadioService both receive the one broadcast.
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Two receivers means both MainActivity and RadioService get the noisy broadcast, so
        // stopping must not depend on which one acts first.
        assertEquals(2, shadowOf(app).getReceiversForIntent(noisy).size());
        app.sendBroadcast(noisy);
        assertStopped(R.string.stopByBecomingNoisy);
    }

    @Test
    public void headphonesDoNothingWithTheirSettingsOff() {
        // Only the noisy setting is turned off. playOnHeadphonesPlugged is left unset, so plugging
        // in must not start playback either.
        saved.edit().putBoolean("stopByBecomingNoisy", false).commit();
        launch();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run(1000);
        assertTrue(PlayerUtils.playerState.get("isStopping"));
        play();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run(1000);
        assertTrue(playing());
    }

    @Test
    public void callPausesAndResumesAndTransientFocusLossStopsAndRestarts() {
        // The permission is granted before launch so that the later call-state changes are
        // expected to reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        play();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses by clearing playWhenReady instead of stopping. telephonyPauseFlg
        // records that pause so the return to CALL_STATE_IDLE can resume.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run(500);
        assertTrue(RadioService.telephonyPauseFlg);
        assertFalse(RadioService._player.player.getPlayWhenReady());
        assertEquals(app.getString(R.string.stopByPhone), activity.currentPlayText.getText().toString());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.run(500);
        assertFalse(RadioService.telephonyPauseFlg);
        assertTrue(RadioService._player.player.getPlayWhenReady());
        assertEquals("Тест FM", activity.currentPlayText.getText().toString());

        // This reads the listener from the last focus request, the one the app made when it
        // started playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss of focus stops the player with the phone reason. Gaining focus again
        // restarts station 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped(R.string.stopByPhone);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying(1);
    }

    @Test
    public void exitSavesStopsUnbindsAndTurnsTheWidgetOff() {
        placeWidget();
        launch();
        play();
        assertExits(() -> activity.findViewById(R.id.ExitBtn).performClick());
        // Exiting while playing saves isPlaying as true even though the player is then stopped.
        assertTrue("saved as playing, for the next start", saved.getBoolean("isPlaying", false));
        assertTrue(PlayerUtils.playerState.get("isStopping"));
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.mConnection));
        assertEquals(app.getString(R.string.turnedOff), text(widget(R.id.widgetStationNameTxt)));
    }

    @Test
    public void notificationPermissionPromptAsksOnOk() {
        launch();
        // The neutral button is the prompt's OK. Pressing it requests POST_NOTIFICATIONS and
        // raises the saved counter from 0 to 1.
        press(dialogShowing(string(R.string.postNotificationsTitle)), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, saved.getInt("showNotificationCounter", 0));
    }

    @Test
    public void notificationPermissionPromptNotAfterThreeShowings() {
        // With the counter already at 3, launch shows no prompt, so dialogShowing finds nothing.
        saved.edit().putInt("showNotificationCounter", 3).commit();
        launch();
        assertNull(dialogShowing(string(R.string.postNotificationsTitle)));
    }
}
