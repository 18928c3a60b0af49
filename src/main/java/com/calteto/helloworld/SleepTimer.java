/*
 * Runs the sleep countdown and formats the remaining minutes for MainActivity's seek bar and
 * duration text. All state is static: the constructor stores the activity that run() and the timer
 * callbacks use, so it must be called before run(). run() replaces any timer held in
 * MainActivity.sleepTimer. Each tick writes the rounded minutes into progress and _sleepTimerStr,
 * and the finish callback resets them and stops playback.
 */
package com.calteto.helloworld;

import android.os.CountDownTimer;

public class SleepTimer {
    public static final String TAG = "** SleepTimer **";
    public static Integer progress = 0;
    /**
     * Static although the constructor assigns it through this, so the most recently constructed
     * SleepTimer sets the activity for every caller.
     */
    private static MainActivity _activity;
    public static String _sleepTimerStr;
    private static String minutes1Str;
    private static String minutes2Str;
    private static String minutes3Str;

    public SleepTimer(MainActivity _activity) {
        this._activity = _activity;
        // The "not started" text is set only while no countdown has written progress, so a new
        // instance made mid-countdown keeps the current text.
        if (progress == 0)
            _sleepTimerStr = this._activity.getResources().getString(R.string.sleepTimerNotStarted);
    }

    public static void run(int duration) {

        // Localized unit strings are reloaded on every run, so getProgressModuloMinutesString
        // returns empty strings until run() has been called once.
        minutes1Str = _activity.getResources().getString(R.string.minutes1);
        minutes2Str = _activity.getResources().getString(R.string.minutes2);
        minutes3Str = _activity.getResources().getString(R.string.minutes3);

        // Cancelling first keeps only one countdown alive; starting a new duration discards the
        // old one.
        if (MainActivity.sleepTimer != null)
            MainActivity.sleepTimer.cancel();
        // The duration in minutes becomes milliseconds in int arithmetic, for example 30 gives
        // 1,800,000, and the timer ticks every 5 seconds.
        MainActivity.sleepTimer = new CountDownTimer(
                duration * 60 * 1000,
                5000
        ) {

            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time to whole minutes: 1,234,000 ms is about 20.57 minutes,
                // which becomes 21.
                progress = Math.round(millisUntilFinished / 1000f / 60f);
                // Clamped so the last minute shows 1 rather than 0; only onFinish sets progress
                // back to 0.
                if (progress < 1) progress = 1;

                // Any exception from the UI updates is swallowed, so a failed tick leaves the
                // display as it was and the countdown goes on.
                try {
                    _activity.sleepTimerSeekBar.setProgress(progress);
                    _sleepTimerStr = progress + " " + getProgressModuloMinutesString(progress);
                    _activity.sleepTimerDurationText.setText(_sleepTimerStr);
                } catch (Exception e) {
                }
            }

            public void onFinish() {

                _activity.sleepTimerSeekBar.setProgress(0);

                _sleepTimerStr = _activity.getResources().getString(R.string.sleepTimerStoppingByTimer);
                _activity.sleepTimerDurationText.setText(_sleepTimerStr);

                progress = 0;

                // Reconnect handling is stopped before the player is stopped, with the timer
                // message passed as the stop reason.
                PlayerUtils.stopReConnect(false);

                _activity.playerManager.stop(
                        _activity.getResources().getString(R.string.sleepTimerStoppingByTimer),
                        false, true);
            }
        }.start();
    }

    /**
     * Picks the unit word from the last digit: 1 gives minutes3Str, 2 to 4 give minutes2Str, and 0
     * or 5 to 9 give minutes1Str. Values 11 to 14 and 111 to 114 are forced to minutes1Str, so 22
     * gets minutes2Str but 12 gets minutes1Str.
     */
    public static String getProgressModuloMinutesString(int progress) {
        String minutesStr = "";
        int rest = progress % 10;
        if (rest <= 4 && rest != 0) {
            if (rest > 1) {
                minutesStr = minutes2Str;
            } else {
                if (rest > 0) {
                    minutesStr = minutes3Str;
                }
            }
        } else {
            minutesStr = minutes1Str;
        }
        if (progress > 10 && progress < 15)
            minutesStr = minutes1Str;

        if (progress > 110 && progress < 115)
            minutesStr = minutes1Str;

        return minutesStr;
    }

}
