/*
 * Broadcast receiver that reads the intent's integer state extra, defaulting to -2, and does
 * nothing further.
 */
package com.calteto.helloworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OutCallLogger extends BroadcastReceiver {
	
	private String TAG = "** OutCallLogger **";
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getIntExtra("state", -2);
	}

}
