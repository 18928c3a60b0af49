/*
 * Splash activity that first writes default values for the remote ad settings into Hawk and bumps
 * the stored launch counter, then forwards to MainActivity and finishes. On the first start in the
 * process it shows the splash layout for SPLASH_TIME_OUT milliseconds before forwarding. Later
 * starts, once RadioApplication.isRadioApplicationAppStarted is true, forward at once.
 */
package com.calteto.helloworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.orhanobut.hawk.Hawk;
import com.calteto.helloworld.ads.Constants;

public class SplashScreen extends Activity {

    //This is the timeout for the splash screen. When it starts this will happen after the time given below.
    private static int SPLASH_TIME_OUT = 800;
    public static final String TAG = "** SplashScreen **";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults are written on every create, before either branch, so the stored settings
        // are reset to these values each time the splash runs.
        initDefaultRemoteConfig();
        if (!RadioApplication.isRadioApplicationAppStarted) {
            setContentView(R.layout.activity_splash);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent homeIntent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(homeIntent);
                    // The flag is set only when the delayed start fires, so a create that comes
                    // within the 800 ms window still takes the splash branch.
                    RadioApplication.isRadioApplicationAppStarted = true;
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else {
            Intent homeIntent = new Intent(this, MainActivity.class);
            startActivity(homeIntent);
            finish();
        }
    }
    private void initDefaultRemoteConfig() {
        Hawk.put(Constants.FB_CONFIG_N_LAUNCH_APP, (long) 4);
        Hawk.put(Constants.FB_CONFIG_ENABLE_BANNER, true);
        Hawk.put(Constants.FB_CONFIG_ENABLE_INTERSTITIAL, true);
        Hawk.put(Constants.FB_CONFIG_ENABLE_APP_OPEN, true);
        Hawk.put(Constants.FB_INTERSTITIAL_DAILY_CAP, (long) 1);
        Hawk.put(Constants.FB_INTERSTITIAL_COOLDOWN, (long) 1);
        Hawk.put(Constants.FB_APP_OPEN_DAILY_CAP, (long) 1);
        Hawk.put(Constants.FB_APP_OPEN_COOLDOWN, (long) 1);
        Hawk.put(Constants.FB_MAX_ATTEMPT_REQUEST, (long) 2);

        // Counts launches up to the threshold and then stops: with the threshold 4 written above,
        // the stored count goes 0, 1, 2, 3, 4 and then stays at 4.
        final long launchCount = Hawk.get(Constants.COUNT_TIME_LAUNCH_APP, 0L);
        // The threshold key was just written above, so this read gets that 4; the fallback matters
        // only if no stored value is found.
        final long N_LAUNCHAPP = Hawk.get(Constants.FB_CONFIG_N_LAUNCH_APP, (long) 4);
        if (N_LAUNCHAPP > launchCount) {
            Hawk.put(Constants.COUNT_TIME_LAUNCH_APP, launchCount + 1);
        }
    }
}
