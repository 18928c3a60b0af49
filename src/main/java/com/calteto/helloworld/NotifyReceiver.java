/*
 * Forwards action broadcasts to the running activity: play, stop, next or previous favorite, or
 * exit after hiding the no-stream dialog. The actions are matched one after another, and nothing
 * happens while StaticUtils._activity is null.
 */
package com.calteto.helloworld;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class NotifyReceiver extends AppWidgetProvider {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The base AppWidgetProvider dispatch runs first, for widget update actions.
		super.onReceive(ctx, intent);
		try
		{
			String action = intent.getAction();
			if (StaticUtils._activity != null)
			{
				if (StaticUtils.Constants.ACTION.PLAY_ACTION.equals(action)) {
					StaticUtils._activity.playOnButtonPress();
				}
				if (StaticUtils.Constants.ACTION.STOP_ACTION.equals(action)) {
					StaticUtils._activity.stopOnButtonPress();
				}
				if (StaticUtils.Constants.ACTION.NEXT_ACTION.equals(action)) {
					StaticUtils._activity.initTabs.playNextStationFromFavoritesList(0);
				}
				if (StaticUtils.Constants.ACTION.PREV_ACTION.equals(action)) {
					StaticUtils._activity.initTabs.playPrevStationFromFavoritesList(0);
				}
				if (StaticUtils.Constants.ACTION.EXIT_ACTION.equals(action)) {
					StaticUtils.stopAndHideNoStreamLoadedDialog();
					StaticUtils._activity.exit();
				}
			}
		} catch (Exception ex) {}
	}
}
