/*
 * Starts radio playback when headphones are plugged in, but only if the app's plug-in setting is
 * on and the player is stopped; a per-instance flag blocks repeated starts for 500 ms.
 */
package com.calteto.helloworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class MusicIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "** MusicReceiver **";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		
	    if (action.equals(android.media.AudioManager.ACTION_HEADSET_PLUG)) {
	        // The state extra is 1 when plugged and 0 when unplugged; -1 marks a missing extra,
	        // and only 1 acts.
	        int state = intent.getIntExtra("state", -1);
	        if (state == 1)
	        playOnHeadphonesPlugged();
	    }
	}	

	private boolean enablePlayOnHeadphonesPluggedFlg = true;
	private void playOnHeadphonesPlugged()
	{
		try
		{
			if(RadioApplication.playOnHeadphonesPluggedFlg && enablePlayOnHeadphonesPluggedFlg && PlayerUtils.playerState.get("isStopping"))
			{
				// The flag is cleared before playback starts, so events arriving during the call
				// are already blocked.
				enablePlayOnHeadphonesPluggedFlg = false;
				StaticUtils._activity.playOnButtonPress();
				// short lock so repeated plug events do not restart playback
				new CountDownTimer(500, 50) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						enablePlayOnHeadphonesPluggedFlg = true;
					}
				}.start();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
