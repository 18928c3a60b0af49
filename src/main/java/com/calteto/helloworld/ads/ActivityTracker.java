package com.calteto.helloworld.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps a static reference to the activity most recently started or resumed, so ad code can reach
 * the foreground activity.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks{

    private static Activity currentActivity;

    /**
     * Returns null before any activity starts and after the tracked one stops.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not used but required by the interface
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Not used but required by the interface
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only clear if the stopping activity is the one tracked. When switching screens, the new
        // activity starts before the old one stops.
        if (currentActivity == activity) {
            currentActivity = null;  // Clear the reference once the tracked activity is stopped
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not used but required by the interface
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Not used but required by the interface
    }
}
