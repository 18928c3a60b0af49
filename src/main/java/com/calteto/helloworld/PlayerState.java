/*
 * Keeps the player's boolean flags in a string-keyed map and mirrors each flag change onto
 * MainActivity's buttons, texts, notification and progress bar. set writes the flag, clears the
 * conflicting flags when isPlaying, isPreparePlaying or isStopping turns on, then posts a UI
 * update chosen by which flag changed. The object also holds the current station and related ids
 * and strings, which other classes read and assign directly. Inside the UI code, station data and
 * isRestarting are read through PlayerUtils.playerState, while the other flags come from this
 * instance's map.
 */
package com.calteto.helloworld;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import static com.calteto.helloworld.PlayerUtils.playerState;

public class PlayerState {
    private MainActivity _activity;
    private String TAG = "** PlayerState **";

    /**
     * Static, so one progress animation is shared by all instances. It is cancelled before a new
     * one starts or the bar is set to a fixed value.
     */
    private static CountDownTimer connectionProgressBarTimer;
    /**
     * The constructor fills in all six flag names. get on any other name unboxes null and throws a
     * NullPointerException.
     */
    private HashMap<String, Boolean> state = new HashMap<String, Boolean>();

    public Station currentPlayingStation = null;
    public int currentPlayingURLNumber = 0;
    public int oldPlayingStationId = 0;
    public int currentRunStationPlayingStationId = 0;
    public String previousOldPlayingStationURL = "";

    public boolean getStationURLRedirectFlg = false;
    public String stopString = "";


    public PlayerState(MainActivity activity) {
        this._activity = activity;
        initState();
    }

    /**
     * Writes the map directly, with no UI refresh or cascading. Callers that need the screen
     * updated follow it with set(), as PlayerManager does with set("isStopping").
     */
    public void initState() {
        state.put("isPreparePlaying", false);
        state.put("isPlaying", false);
        state.put("isStopping", true);
        state.put("isRestarting", false);
        state.put("isReConnect", false);
        state.put("isRecoding", true);
    }

    public void set(String stateName) {
        set(stateName, true);
    }

    /**
     * Clearing happens only when a flag turns on. For example, set("isPlaying") clears
     * isPreparePlaying and isStopping, while set("isPlaying", false) changes just that one entry.
     */
    public void set(String stateName, Boolean stateFlg) {

        state.put(stateName, stateFlg);



        if ("isStopping".equals(stateName) && stateFlg) {
            state.put("isPreparePlaying", false);
            state.put("isPlaying", false);
            // Recording is switched off here in the map only. The red record-button styling is
            // reset only by an explicit set("isRecoding", false).
            state.put("isRecoding", false);
        }

        if ("isPlaying".equals(stateName) && stateFlg) {
            state.put("isPreparePlaying", false);
            state.put("isStopping", false);
        }

        if ("isPreparePlaying".equals(stateName) && stateFlg) {
            state.put("isPlaying", false);
            state.put("isStopping", false);
        }


        /////// CHANGE UI/EVENTS DEPEND ON CURRET PLAYER STATE STATUS  /////////
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Preparing state: play is disabled, stop is enabled, the progress bar is emptied,
                // and the "connected to" text goes to the screen and the notification.
                if ("isPreparePlaying".equals(stateName) && stateFlg) {
                    _activity.playBtn.setEnabled(false);
                    RadioApplication.recBtnSetEnabled = false;
                    _activity.stopBtn.setEnabled(true);

                    stopConnectionProgressBar(0);

                    _activity.streamSpeedText.setVisibility(View.GONE);

                    //Set current text
                    String currentText = _activity.getResources().getString(R.string.connectedTo) + playerState.currentPlayingStation.name + "\"";
                    _activity.streamSpeedText.setText("");
                    _activity.currentPlayText.setText(currentText);
                    try {
                        _activity.radioService.notify(currentText, 1);
                    } catch (Exception ex) {}

                }

                if ("isPlaying".equals(stateName) && stateFlg) {

                    _activity.playBtn.setEnabled(false);
                    RadioApplication.recBtnSetEnabled = true;
                    _activity.stopBtn.setEnabled(true);

                    // The bar is set to 100 with the blue fill, so a connected stream shows a full
                    // bar.
                    stopConnectionProgressBar(100);

                    //Set current text
                    String currentText = playerState.currentPlayingStation.name;
                    // One specific station name is replaced by a dedicated message on screen,
                    // while the notification keeps the raw name.
                    if(currentText.equals(_activity.getResources().getString(R.string.loveRadio))) {
                        currentText = _activity.getResources().getString(R.string.loveRadioMessage);
                    }
                    _activity.currentPlayText.setText(currentText);
                    try {
                        _activity.radioService.notify(playerState.currentPlayingStation.name, 1);
                    } catch (Exception ex) {}

                    StaticUtils.setStreamTitle(RadioApplication.songTitle, true);

                    //is station in favor
                    if (_activity.favorites.contains(playerState.currentPlayingStation.id) == true) {
                        _activity.setFavoritesBtn(playerState.currentPlayingStation.id, true); // set button picture
                    }

                    boolean gpapID = false;
                    if (playerState.currentPlayingStation.googlePlayId.length() > 0) {
                        String playText = playerState.currentPlayingStation.name;
                        if (playText.indexOf("|") > 0) {
                            String[] str = playText.split("\\|\\ ");
                            playText = str[str.length - 1];
                        }
                        gpapID = true;
                    }
                    boolean webPageFlg = false;
                    if (playerState.currentPlayingStation.stationWebsiteURL.length() > 0) {
                        webPageFlg = true;
                    }

                    _activity.saveState(false, true, true);
                }


                if ("isStopping".equals(stateName) && stateFlg) {
                    StaticUtils.setStreamTitle(null, false);
                    StaticUtils.hidePlayInfoHolder();
                    _activity.progressBarText.setVisibility(View.GONE);

                    // isReConnect is read when the runnable runs, not when set was called, so
                    // flags changed in between decide which branch is shown.
                    if (!state.get("isReConnect")) {

                        _activity.playBtn.setEnabled(true);
                        RadioApplication.recBtnSetEnabled = false;
                        _activity.stopBtn.setEnabled(false);

                        stopConnectionProgressBar(0);

                        //Set current text
                        _activity.currentPlayText.setText(stopString);
                        boolean connectionError = false;
                        // No notification is sent while restarting or exiting. A stop text that
                        // still contains the "connected to" prefix means connecting never
                        // finished, and it is reported with -1 instead of 0.
                        if (!playerState.get("isRestarting") && !RadioApplication.isExit) {
                            if (stopString.contains(_activity.getResources().getString(R.string.connectedTo))) {
                                connectionError = true;
                            }

                            try {
                                _activity.radioService.notify(stopString, connectionError ? -1 : 0);
                            } catch (Exception e) {}
                        }

                        _activity.streamSpeedText.setText("");
                        _activity.setFavoritesBtn(playerState.currentPlayingStation.id, false); // set button picture
                    }

                    // Reconnect stop: stop stays enabled so the user can abort, and the stream
                    // title and play info are cleared.
                    if (state.get("isReConnect")) {

                        _activity.playBtn.setEnabled(false);
                        RadioApplication.recBtnSetEnabled = false;

                        _activity.stopBtn.setEnabled(true);

                        //Set current text
                        String currentText = _activity.getResources().getString(R.string.reconnectedTo) + playerState.currentPlayingStation.name + "\"";
                        _activity.currentPlayText.setText(currentText);

                        StaticUtils.setStreamTitle(null, false);
                        RadioApplication.songTitleOld = "";
                        StaticUtils.hidePlayInfoHolder();
                        try {
                            _activity.radioService.notify(currentText, 1);
                        } catch (Exception ex) {}
                    }
                }


                if ("isRestarting".equals(stateName) && stateFlg) {
                    StaticUtils.setStreamTitle(null, false);
                    StaticUtils.hidePlayInfoHolder();

                    _activity.setFavoritesBtn(playerState.currentPlayingStation.id, false); // set button picture

                }


                // Recording on gives the red background and black icon, and recording off restores
                // the selector background and the normal icon.
                if ("isRecoding".equals(stateName) && stateFlg) {
                    _activity.recBtn.setBackgroundResource(R.drawable.button_rounded_corners_red);
                    Drawable drawable = _activity.getResources().getDrawable(R.drawable.button_rec_black);
                    _activity.recBtn.setCompoundDrawablesWithIntrinsicBounds( null, drawable,null, null);
                }

                if ("isRecoding".equals(stateName) && !stateFlg) {
                    _activity.recBtn.setBackgroundResource(R.drawable.button_rounded_corners_selector);
                    Drawable drawable = _activity.getResources().getDrawable(R.drawable.button_rec);
                    _activity.recBtn.setCompoundDrawablesWithIntrinsicBounds( null, drawable,null,null );
                }


            }
        });

        PlayerStateLog();
    }

    private void PlayerStateLog() {
        String bb = "";
        for (Map.Entry<String, Boolean> entry : state.entrySet()) {
            bb +=  entry.getKey() + ": " + entry.getValue() + " | ";
        }
    }

    /**
     * Unboxes the stored value, so a name never put into the map throws a NullPointerException.
     */
    public boolean get(String stateName) {
        return state.get(stateName);
    }

    /**
     * Animates the bar from 0 to 100 over restartingTime ms, in 100 ms ticks. For example, 2000 ms
     * total with 1500 ms left gives (500 / 2000) * 100 = 25.
     */
    private void startConnectionProgressBar(Integer restartingTime) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionProgressBarTimer != null) {
                    connectionProgressBarTimer.cancel();
                }

                _activity.progressBar.setProgress(0);
                StaticUtils.setProgressBarColor(R.color.lightBlue, R.color.transparent);

                connectionProgressBarTimer = new CountDownTimer(restartingTime, 100) {

                    public void onTick(long millisUntilFinished) {
                        _activity.progressBar.setProgress((int) ((((float) restartingTime - (float) millisUntilFinished) / (float) restartingTime) * 100));
                    }

                    public void onFinish() {
                        _activity.progressBar.setProgress(100);
                    }
                };
                connectionProgressBarTimer.start();
            }
        });
    }

    /**
     * A value of 0 paints a transparent fill over the app's background color so the bar looks
     * empty. Any other value uses the blue fill on a transparent background.
     */
    private void stopConnectionProgressBar(int percents) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionProgressBarTimer != null) {
                    connectionProgressBarTimer.cancel();
                }

                if (percents == 0) {
                    StaticUtils.setProgressBarColor(R.color.transparent, RadioApplication.progressBarBackgroundColor);
                } else {
                    StaticUtils.setProgressBarColor(R.color.lightBlue, R.color.transparent);
                }
                _activity.progressBar.setProgress(percents);
            }
        });
    }
}
