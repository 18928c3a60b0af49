/*
 * Starts, stops, restarts and reconnects the radio stream by reading and writing the shared
 * playerState flags and passing the streaming work to the activity's radioService. play starts the
 * service only when the state is "prepare playing" and the device is online. When offline, it
 * switches the state to reconnect and hands off to reconnect(), which shows the activity's
 * no-connection dialog and runs a three-second countdown before retrying. reStartPlay chains stop
 * and play. stopService is the only place here that calls radioService.stop.
 */
package com.calteto.helloworld;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import static com.calteto.helloworld.PlayerUtils.playerState;

public class PlayerManager {

    private MainActivity _activity;
    private String TAG = "** PlayerManager **";
    /**
     * Replaced on every reconnect() call, so only the newest countdown can be cancelled from the
     * dialog's negative button.
     */
    public CountDownTimer reConnectTimer = null;


    public PlayerManager(MainActivity activity) {
        this._activity = activity;
    }

    /**
     * Does nothing when radioService is null, or when neither isPlaying nor isPreparePlaying is
     * set, so callers must set isPreparePlaying before calling. resume is passed straight to
     * radioService.play.
     */
    public void play(boolean resume) {

        // Any failure while stopping the alert sound is swallowed so playback still proceeds.
        try {
            if (StaticUtils.alertPlayer != null) {
                StaticUtils.alertPlayer.stop();
            }
        } catch (Exception e) {
        }
        RadioApplication.stopByPhoneFlg = false;

        StaticUtils.showLoopAnimatedConnectionProgressBar();

        if (_activity.radioService != null) {
            if (!playerState.get("isPlaying")) {
                if (playerState.get("isPreparePlaying")) {
                    if (StaticUtils.isOnline()) {
                        // A positive loadFirstBytes is reset to 0, and the station check in
                        // PlayerUtils runs instead of starting the service directly.
                        if (RadioApplication.loadFirstBytes <= 0) {
                            RadioApplication.songTitleOld = "";

                            _activity.radioService.play(resume);
                        } else {
                            RadioApplication.loadFirstBytes = 0;
                            PlayerUtils.checkStationOnline(playerState.currentPlayingStation.id, true, false);
                        }

                    } else {
                        // The order matters: isReConnect must already be true when the isStopping
                        // UI update runs, so that PlayerState shows the "reconnecting to" text
                        // instead of the stopped layout.
                        playerState.initState();
                        playerState.set("isReConnect");
                        playerState.set("isStopping");
                        reConnect();
                    }
                }
            } else {
                // When playback is already running, setting isPlaying again reruns the playing UI
                // branch and stores the station name as the stop text.
                playerState.stopString = playerState.currentPlayingStation.name;
                playerState.set("isPlaying");
            }
        }
    }

    /**
     * stopREason must be non-null because equals is called on it, and both Boolean flags are
     * unboxed, so null would throw. isAlarm is true only when the reason matches the sleep-timer
     * text.
     */
    public void stop(String stopREason, Boolean isReconnect, Boolean makeItSilent) {

        try {
            if (StaticUtils.alertPlayer != null) {
                StaticUtils.alertPlayer.stop();
            }
        } catch (Exception e) {
        }
        RadioApplication.stopByPhoneFlg = false;

        PlayerUtils.cancelStreamTitleCommandsServer1();
        StaticUtils.hideLoopAnimatedConnectionProgressBar();

        boolean isAlarm = stopREason.equals(_activity.getResources().getString(R.string.sleepTimerStoppingByTimer));
        playerState.stopString = stopREason;

        // The state is reset only when nothing is playing and no reconnect is requested. In every
        // other case the flags are left for radioService to change.
        if (!playerState.get("isPlaying") && !isReconnect) {
            playerState.set("isStopping");
            playerState.initState();
        }

        stopService(isAlarm, isReconnect, makeItSilent);
    }

    /**
     * The current station id is recorded, any pending reconnect is cancelled, and a running stream
     * is stopped with isReconnect true so stop() leaves the flags alone. The second isPlaying
     * check passes only if radioService.stop has already cleared isPlaying by the time it returns.
     */
    public void reStartPlay() {
        try {
            if (StaticUtils.alertPlayer != null) {
                StaticUtils.alertPlayer.stop();
            }
        } catch (Exception e) {
        }
        PlayerUtils.cancelStreamTitleCommandsServer1();

        StaticUtils.showLoopAnimatedConnectionProgressBar();
        playerState.currentRunStationPlayingStationId = playerState.currentPlayingStation.id;

        if (playerState.get("isReConnect")) {
            PlayerUtils.stopReConnect(false);
            playerState.set("isReConnect", false);
        }
        if (playerState.get("isPlaying")) {
            stop("", true, false);
        }
        if (!playerState.get("isPlaying")) {
            playerState.set("isPreparePlaying");
            playerState.set("isRestarting", false);
            play(false);
        }
    }

    /**
     * Uses 0, which selects the "no connection" dialog texts.
     */
    public void reConnect() {
        reConnect(0);
    }

    /**
     * whatsConnection 1 selects the connection-error texts, and any other value keeps the
     * no-connection texts. The dialog and countdown are built on the UI thread, and only while the
     * activity is neither finishing nor destroyed.
     */
    public void reConnect(int whatsConnection) {
        StaticUtils.showLoopAnimatedConnectionProgressBar();

        String reConnectionDialogTitile = _activity.getResources().getString(R.string.noConnectionTitle);
        String reConnectionDialogMessage = _activity.getResources().getString(R.string.noConnectionMessage);

        if (whatsConnection == 1) { //connection not working
            reConnectionDialogTitile = _activity.getResources().getString(R.string.connectionErrorTitle);
            reConnectionDialogMessage = _activity.getResources().getString(R.string.connectionErrorMessage);
        }

        if (_activity != null && !_activity.isFinishing() && !_activity.isDestroyed()) {

            String finalReConnectionDialogTitile = reConnectionDialogTitile;
            String finalReConnectionDialogMessage = reConnectionDialogMessage;

            _activity.runOnUiThread(() -> {
                _activity.showNoConnectionDialog();

                _activity.noConnectionDialog.setTitle(finalReConnectionDialogTitile);
                _activity.noConnectionDialog.setMessage(finalReConnectionDialogMessage);

                // Acts only when a countdown exists: it cancels the countdown and puts the player
                // into the stopped state with the "reconnect stopped" text.
                _activity.noConnectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, _activity.getResources().getString(R.string.noConnectionButton2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (reConnectTimer != null) {
                            reConnectTimer.cancel();
                            StaticUtils.hideLoopAnimatedConnectionProgressBar();
                            playerState.stopString = _activity.getResources().getString(R.string.reconnectStopped);
                            playerState.initState();
                            playerState.set("isStopping");
                        }
                    }
                });
                if (_activity != null && !_activity.isFinishing() && !_activity.isDestroyed()) {
                    _activity.noConnectionDialog.show();
                }

                // Runs 3000 ms with 1000 ms ticks. For example, 2998 ms left gives 2+1 = 3 and
                // uses seconds2, and 500 ms left gives 0+1 = 1 and uses seconds3a. seconds1
                // applies only to counts above 4, which need a duration above 4000 ms.
                reConnectTimer = new CountDownTimer(3000, 1000) { // adjust the milli seconds here
                    private int secondsUntilFinished;
                    private String secondsStr = "";

                    public void onTick(long millisUntilFinished) {

                        // Adding 1 rounds the remaining time up, so the button counts down to 1
                        // instead of showing 0.
                        secondsUntilFinished = (int) ((millisUntilFinished / 1000) + 1);
                        if (secondsUntilFinished > 4) {
                            secondsStr = _activity.getResources().getString(R.string.seconds1);
                        } else if (secondsUntilFinished > 1) {
                            secondsStr = _activity.getResources().getString(R.string.seconds2);
                        } else if (secondsUntilFinished > 0) {
                            secondsStr = _activity.getResources().getString(R.string.seconds3a);
                        }

                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog may have been dismissed or the activity closed
                                // between ticks, so both are checked again before the button text
                                // changes.
                                if (_activity != null && !_activity.isFinishing() && !_activity.isDestroyed() && _activity.noConnectionDialog != null && _activity.noConnectionDialog.isShowing()) {
                                    String reconnectButtonTitle = _activity.getResources().getString(R.string.noConnectionButton1);
                                    Button reconnectButton = _activity.noConnectionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    if (reconnectButton != null) {
                                        reconnectButton.setText(reconnectButtonTitle + " " + secondsUntilFinished + " " + secondsStr);
                                    }
                                }
                            }
                        });
                    }

                    public void onFinish() {

                        // If dismiss throws IllegalArgumentException, the dialog reference is
                        // dropped.
                        if (_activity.noConnectionDialog != null) {
                            try {
                                if (_activity.noConnectionDialog.isShowing()) {
                                    _activity.noConnectionDialog.dismiss();
                                }
                            } catch (IllegalArgumentException ill) {
                                _activity.noConnectionDialog = null;
                            }
                        }

                        playerState.initState();
                        // When still offline, reConnect() starts another dialog and 3 s countdown.
                        // This repeats until the device is online or the user presses the cancel
                        // button.
                        if (StaticUtils.isOnline()) {
                            playerState.set("isReConnect", false);
                            playerState.set("isPreparePlaying");
                            playerState.currentRunStationPlayingStationId = playerState.currentPlayingStation.id;
                            if (_activity.radioService != null) {
                                _activity.radioService.play(false);
                            }
                        } else {
                            reConnect();
                        }


                    }
                };
                reConnectTimer.start();
            });
        }
    }

    /**
     * Forwards to radioService.stop when both the activity and the service exist. Otherwise it
     * does nothing.
     */
    public void stopService(boolean isAlarm, boolean isReconnect, boolean makeItSilent) {
        if (_activity != null) {
            if (_activity.radioService != null) {
                _activity.radioService.stop(isAlarm, isReconnect, makeItSilent);
            }
        }
    }
}
