/*
 * Runs a started service that owns the app's media session and keeps a foreground notification, so
 * media keys can drive the radio player. onCreate builds the notification channel and the session,
 * then hands the session to the current activity through StaticUtils._activity. Each
 * onStartCommand posts the notification with startForeground and passes the start intent to
 * MediaButtonReceiver, which routes any key event it holds to the session callback. That callback
 * turns key presses into calls on the activity and its initTabs, and reads PlayerUtils.playerState
 * to decide whether play/pause starts or stops playback.
 */
package com.calteto.helloworld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public class MediaPlaybackService extends Service {

	/**
	 * Created in onCreate and released in onDestroy; the same instance is also stored on the
	 * activity, so both refer to one session.
	 */
	private MediaSessionCompat mediaSessionCompat;

	/**
	 * createNotificationChannel and the NotificationCompat.Builder both use this id, so the posted
	 * notification lands in the channel configured here.
	 */
	String channelId = "simpleRadioChannel1";

	/**
	 * Binding yields no interface; the service is driven only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The channel is created before any notification is built, because onStartCommand posts to
		// channelId.
		createNotificationChannel();
		int pendingIntentFlags = 0;
		// Android 12 (S) and later require an explicit mutability flag on every PendingIntent;
		// below that, FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
		else pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		// A media button broadcast with request code 0, given to the session as its media button
		// receiver intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), pendingIntentFlags);
        mediaSessionCompat = new MediaSessionCompat(this, "MEDIA", null, pendingIntent);
		mediaSessionCompat.setCallback(mediaSessionCompatCallBack);
		// Routes media button and transport control events to mediaSessionCompatCallBack.
		mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		// The advertised actions tell controllers which commands the session accepts; no state
		// value or position is set on the builder.
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
		mediaSessionCompat.setPlaybackState(stateBuilder.build());
		// Only an active session is offered media button events.
		mediaSessionCompat.setActive(true);
		try
		{
			if (StaticUtils._activity != null) StaticUtils._activity.mediaSessionCompat = mediaSessionCompat;
		} catch (Exception ex) {}
	}

	@Override
	public void onDestroy() {
		// After release the session must not be used, including through the reference the activity
		// holds.
		mediaSessionCompat.release();
	}

	/**
	 * Going to the foreground before handling the key event keeps the service foreground on every
	 * start; the id comes from RadioService, so a notification already posted with that id is
	 * replaced rather than duplicated.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = createNotification();
		startForeground(RadioService.noteId, notification);
		// Pulls the KeyEvent out of an ACTION_MEDIA_BUTTON intent and dispatches it to the
		// session; other intents are ignored by the library.
		MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
		return super.onStartCommand(intent, flags, startId);
	}

	private Notification createNotification() {
		String appName = getResources().getString(R.string.appName);

		int pendingIntentFlags = 0;
		// Unlike the session's intent, this content intent is mutable on Android 12 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
		else pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Tapping the notification opens MainActivity; the same request code and intent yield the
		// same PendingIntent on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, pendingIntentFlags);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small)
				.setContentTitle(appName)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Without a live activity the notification keeps the standard icon and title layout
		// instead of the activity's custom view.
		if (StaticUtils._activity != null)
		{
			notificationBuilder.setContent(StaticUtils._activity.notificationView);
		}
		return notificationBuilder.build();
	}

	private void createNotificationChannel() {
		// Notification channels exist only from Android 8.0 (O); on older versions the builder's
		// channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = "simpleRadioChannel";
			String channelDescription = "simpleRadio";

			// Low importance, with sound, vibration and badge off, keeps the playback notification
			// silent.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setDescription(channelDescription);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(false);
			notificationChannel.setSound(null, null);
			notificationChannel.setShowBadge(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	private final MediaSessionCompat.Callback mediaSessionCompatCallBack = new MediaSessionCompat.Callback() {
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			// Only key-down events are acted on, so one press, which sends a down and an up event,
			// triggers one action; key-up events and other intents fall through to the default
			// handling.
			if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
				KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					boolean res = false;
					// Each listed key returns true even when no activity exists, so the press is
					// consumed; an unlisted key returns false without reaching super.
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_MEDIA_PLAY:
							res = true;
							if (StaticUtils._activity != null) StaticUtils._activity.playOnButtonPress();
							break;
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							res = true;
							if (StaticUtils._activity != null) StaticUtils._activity.stopOnButtonPress();
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
						// Stop, rewind and fast forward are consumed without any player action.
						case KeyEvent.KEYCODE_MEDIA_REWIND:
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							res = true;
							break;
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							res = true;
							if (StaticUtils._activity != null) {
								// Toggle example: while playerState reports isStopping, a press
								// calls playOnButtonPress; in any other state it calls
								// stopOnButtonPress.
								if (PlayerUtils.playerState.get("isStopping")) StaticUtils._activity.playOnButtonPress();
								else StaticUtils._activity.stopOnButtonPress();
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							res = true;
							// Next and previous step through the favorites list through initTabs,
							// passing 0.
							if (StaticUtils._activity != null) StaticUtils._activity.initTabs.playNextStationFromFavoritesList(0);
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							res = true;
							if (StaticUtils._activity != null) StaticUtils._activity.initTabs.playPrevStationFromFavoritesList(0);
							break;
					}
					return res;
				}
			}
			return super.onMediaButtonEvent(mediaButtonEvent);
		}
	};
}
