/*
 * Static pass-throughs to framework calls: building a notification channel, starting a foreground
 * service through MainActivity, and creating an audio-focus request builder. The two no-op methods
 * have empty bodies and do nothing.
 */
package com.calteto.helloworld;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;

// Wrappers around framework calls that need API level 26 or newer
public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity context, Intent intent) {
        return context.startForegroundService(intent);

    }

    /**
     * Returns the builder unbuilt, so the caller sets any further options and calls build()
     * itself.
     */
    public static android.media.AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void noOp() {
    }
    public static void noOpAlt() {
    }
}
