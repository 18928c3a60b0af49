package com.calteto.helloworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button broadcasts (the media session's MEDIA_BUTTON PendingIntent among them), registered
 * by MainActivity.onResume. Keys are mapped as in MediaPlaybackService's session callback.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || StaticUtils._activity == null) return;
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only key-down events act.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				StaticUtils._activity.playOnButtonPress();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				StaticUtils._activity.stopOnButtonPress();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// A stopped player starts, anything else is stopped.
				if (PlayerUtils.playerState.get("isStopping")) StaticUtils._activity.playOnButtonPress();
				else StaticUtils._activity.stopOnButtonPress();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				StaticUtils._activity.initTabs.playNextStationFromFavoritesList(0);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				StaticUtils._activity.initTabs.playPrevStationFromFavoritesList(0);
				break;
		}
	}
}
