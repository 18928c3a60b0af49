package com.calteto.helloworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * Stops playback when the audio output becomes noisy (headphones unplugged), if the setting allows
 * it. MainActivity and RadioService each register an instance, so one unplug arrives twice: only
 * the first delivery within ONE_UNPLUG_MILLIS acts.
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {
	private static final long ONE_UNPLUG_MILLIS = 1000;
	// Shared by both registered instances.
	private static long lastStopMillis = -ONE_UNPLUG_MILLIS;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
		if (SystemClock.elapsedRealtime() - lastStopMillis < ONE_UNPLUG_MILLIS) return;
		// ExoPlayer1 keeps this stop reason and stops a running recording with it.
		if (RadioApplication.stopByBecomingNoisyFlg && StaticUtils._activity != null
				&& PlayerUtils.playerState != null && !PlayerUtils.playerState.get("isStopping")) {
			lastStopMillis = SystemClock.elapsedRealtime();
			StaticUtils._activity.stopPlayer(ctx.getString(R.string.stopByBecomingNoisy), true, true);
		}
	}
}
