/*
 * Drives the home-screen widget: onReceive sorts each broadcast into a refresh request or a button
 * action. The publicUpdateOff and publicUpdateOn actions go through update to onUpdate, which
 * rebuilds the widget's RemoteViews and binds each clickable view to a PendingIntent. Button
 * clicks come back to this class as broadcasts with private action names and are forwarded to
 * StaticUtils._activity to play, stop or change station. onReceive stores its intent in
 * onReceiveIntent before onUpdate runs, because onUpdate reads that action to decide what the play
 * button does. Exceptions are caught and dropped throughout, so a failure leaves the widget as it
 * was.
 */
package com.calteto.helloworld;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    public static final String TAG = "** Widget **";

    Context context = null;
    Intent intent = null;
    Intent onReceiveIntent = null;
    RemoteViews remoteViews;
    Intent mainActivityIntent;
    PendingIntent mainActivityPendingIntent;
    /**
     * Android 12 (API 31) and later require an explicit mutability flag on PendingIntents, so
     * immutable is used there. Older versions update the extras of an existing matching intent
     * instead.
     */
    int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Public refresh actions: after publicUpdateOff the play button opens the app, and after
     * publicUpdateOn it toggles playback.
     */
    public static String PUBLIC_UPDATE_OFF = "publicUpdateOff";
    public static String PUBLIC_UPDATE_ON = "publicUpdateOn";

    /**
     * Private click actions: each is set on a broadcast to this class by getPendingSelfIntent and
     * compared in onReceive.
     */
    private static final String playStopBtnOnClick = "playStopBtn";
    private static final String prevBtnOnClick = "prevBtn";
    private static final String nextBtnOnClick = "nextBtn";
    private static final String widgetStationNameTxtOnClick = "widgetStationNameTxt";
    private static final String widgetSongTilteTxtOnClick = "widgetSongTilteTxt";

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.context = context;

        try {
            // One RemoteViews is built and pushed to every widget id, so all instances show the
            // same bindings.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

            Intent intent = new Intent(context, MainActivity.class);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            mainActivityPendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);
            // The station name opens MainActivity directly rather than broadcasting back here.
            remoteViews.setOnClickPendingIntent(R.id.widgetStationNameTxt, mainActivityPendingIntent);

            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                this.intent = new Intent(context, WidgetProvider.class);
                this.intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                this.intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                // When playback is off, the play button opens the app instead
                if (PUBLIC_UPDATE_OFF.equals(onReceiveIntent.getAction())) {
                    remoteViews.setOnClickPendingIntent(R.id.playStopBtn, mainActivityPendingIntent);
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.playStopBtn, getPendingSelfIntent(context, playStopBtnOnClick));
                }
                remoteViews.setOnClickPendingIntent(R.id.prevBtn, getPendingSelfIntent(context, prevBtnOnClick));
                remoteViews.setOnClickPendingIntent(R.id.nextBtn, getPendingSelfIntent(context, nextBtnOnClick));
                remoteViews.setOnClickPendingIntent(R.id.widgetSongTilteTxt, getPendingSelfIntent(context, widgetSongTilteTxtOnClick));

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved before anything else, since onUpdate, reached through update or super.onReceive,
        // reads this action.
        this.onReceiveIntent = intent;

        try {
            // Both refresh actions take the same path; onUpdate tells them apart through
            // onReceiveIntent.
            if (PUBLIC_UPDATE_OFF.equals(intent.getAction())) {
                update(context, intent);
            } else if (PUBLIC_UPDATE_ON.equals(intent.getAction())) {
                update(context, intent);
            } else {
                if (playStopBtnOnClick.equals(intent.getAction())) {
                    try {
                        StaticUtils.stopAndHideNoStreamLoadedDialog();

                        // With no activity alive, the click launches MainActivity instead of
                        // controlling playback.
                        if (StaticUtils._activity == null) {
                            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

                            mainActivityIntent = new Intent(context, MainActivity.class);
                            PendingIntent.getActivity(context, 0, mainActivityIntent, pendingIntentFlags).send();
                        } else {
                            // When isStopping is true the press starts playback, otherwise it
                            // stops it. A missing key makes the Boolean unbox null and throw,
                            // which lands in the fallback below.
                            if (PlayerUtils.playerState.get("isStopping")) {
                                StaticUtils._activity.playOnButtonPress();
                            } else {
                                StaticUtils._activity.stopOnButtonPress();
                            }
                        }
                    } catch (Exception e) {
                        // The fallback only relaunches the app when the activity is missing; with
                        // an activity present, a failed toggle is ignored.
                        try {
                            if (StaticUtils._activity == null) {
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

                                mainActivityIntent = new Intent(context, MainActivity.class);
                                PendingIntent.getActivity(context, 0, mainActivityIntent, pendingIntentFlags).send();
                            }
                        } catch (Exception e2) {
                        }
                    }
                }

                if (nextBtnOnClick.equals(intent.getAction())) {
                    try {
                        // Throws, and is ignored, when no activity exists.
                        StaticUtils._activity.initTabs.playNextStationFromFavoritesList(0);
                    } catch (Exception e) {
                    }
                }

                if (prevBtnOnClick.equals(intent.getAction())) {
                    try {
                        StaticUtils._activity.initTabs.playPrevStationFromFavoritesList(0);
                    } catch (Exception e) {
                    }
                }

                if (widgetStationNameTxtOnClick.equals(intent.getAction())) {

                }

                if (widgetSongTilteTxtOnClick.equals(intent.getAction())) {
                    try {
                        StaticUtils.songTitleClickHandler();
                    } catch (Exception e) {
                    }
                }
                // Hands the standard widget broadcasts, such as ACTION_APPWIDGET_UPDATE, to
                // AppWidgetProvider, which calls onUpdate. The two refresh actions above never
                // reach this call.
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds every widget of this provider and rebuilds them through onUpdate; a null context or
     * zero widgets does nothing.
     */
    public void update(Context context, Intent intent) {
        try {
            if (context == null) {
                return;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetName = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetName);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request code 0 is shared, so the action string alone keeps each button's PendingIntent
     * distinct. On failure null is returned.
     */
    protected PendingIntent getPendingSelfIntent(Context context,
                                                 String action) {
        PendingIntent ret = null;

        try {
            Intent intent = new Intent(context, getClass());
            intent.setAction(action);
            ret = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
        } catch (Exception e) {
        }

        return ret;
    }
}
