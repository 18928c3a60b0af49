package com.calteto.helloworld;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the shared PlayerState and passes the player calls of the timer and stream threads on to
 * the activity's PlayerManager, RadioService and views. View work runs on the UI thread.
 */
public class PlayerUtils {
    public static PlayerState playerState = null;
    // Station the no-stream dialog was last shown for; 0 lets it show again
    public static int checkStationOnlineLastStationId = 0;
    public static AlertDialog noStreamLoadedDialog = null;

    private static MainActivity _activity;
    private static StreamTitleCommandsServer1 streamTitleCommandsServer1 = null;
    private static boolean pausedByBitrateFlg = false;

    /**
     * A new activity gets a new PlayerState, which keeps the activity for its UI updates.
     */
    public static void Create(MainActivity activity) {
        _activity = activity;
        playerState = new PlayerState(activity);
    }

    private static void runOnUiThread(Runnable runnable) {
        if (_activity != null)
            _activity.runOnUiThread(runnable);
    }

    public static void playerManagerPlay(boolean resume) {
        runOnUiThread(() -> _activity.playerManager.play(resume));
    }

    public static void playerManagerReConnect(int errorNumber) {
        runOnUiThread(() -> _activity.playerManager.reConnect(errorNumber));
    }

    /**
     * Ends a pending reconnect: its countdown and its dialog. connectedFlg is true when the stream
     * is connected and playback starts, so the connecting animation ends too.
     */
    public static void stopReConnect(boolean connectedFlg) {
        runOnUiThread(() -> {
            if (_activity.playerManager.reConnectTimer != null)
                _activity.playerManager.reConnectTimer.cancel();
            if (_activity.noConnectionDialog != null && _activity.noConnectionDialog.isShowing())
                _activity.noConnectionDialog.dismiss();
            if (connectedFlg)
                StaticUtils.hideLoopAnimatedConnectionProgressBar();
        });
    }

    /**
     * Shows that playback waits, for a phone call (telephonyPauseFlg) or for a slow stream. The
     * callers pause the player themselves.
     */
    public static void pauseByBitrate(boolean telephonyPauseFlg) {
        runOnUiThread(() -> {
            String text = _activity.getResources().getString(telephonyPauseFlg ? R.string.stopByPhone : R.string.pausedByLowBitrate);
            pausedByBitrateFlg = true;
            // Repeated calls while the stream stays slow change nothing
            if (text.contentEquals(_activity.currentPlayText.getText()))
                return;
            StaticUtils.showLoopAnimatedConnectionProgressBar();
            _activity.currentPlayText.setText(text);
            try {
                _activity.radioService.notify(text, 1);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Clears what pauseByBitrate showed, if the station still plays.
     */
    public static void resumeByBitrate(String stationName) {
        runOnUiThread(() -> {
            if (!pausedByBitrateFlg)
                return;
            pausedByBitrateFlg = false;
            if (!playerState.get("isPlaying"))
                return;
            StaticUtils.hideLoopAnimatedConnectionProgressBar();
            _activity.currentPlayText.setText(stationName);
            try {
                _activity.radioService.notify(stationName, 1);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Ends the service's recording (it shows where the file is) and resets the Rec button without
     * running its listener.
     */
    public static void stopRecord(int errorFlg) {
        if (_activity == null)
            return;
        if (_activity.radioService != null)
            _activity.radioService.stopRecord(errorFlg);
        runOnUiThread(() -> {
            playerState.set("isRecoding", false);
            StaticUtils.uncheckRecBtn();
        });
    }

    /**
     * noStreamFlg false: the station delivers, so its no-stream dialog and alert are cleared.
     * noStreamFlg true: the station delivers nothing. If the setting asks for it, the alert sounds
     * and the no-stream dialog opens, once per station until the dialog is closed or the station
     * plays. fromTimerFlg marks the stream-loaded timer's calls, repeated every 300 ms.
     */
    public static void checkStationOnline(int stationId, boolean noStreamFlg, boolean fromTimerFlg) {
        runOnUiThread(() -> {
            if (!noStreamFlg) {
                checkStationOnlineLastStationId = 0;
                StaticUtils.stopAndHideNoStreamLoadedDialog();
                return;
            }
            if (stationId == checkStationOnlineLastStationId || stationId != playerState.currentRunStationPlayingStationId
                    || !RadioApplication.showNoStreamLoadedDialogFlg)
                return;
            checkStationOnlineLastStationId = stationId;
            if (noStreamLoadedDialog != null) {
                // Another station's dialog goes without its dismiss listener, which would clear
                // checkStationOnlineLastStationId again
                noStreamLoadedDialog.setOnDismissListener(null);
                noStreamLoadedDialog.dismiss();
                noStreamLoadedDialog = null;
            }
            playAlert();
            Station station = _activity.getStation(stationId);
            String stationName = TextUtils.htmlEncode(station == null ? "" : station.name);
            try {
                noStreamLoadedDialog = _activity.showNoStreamLoadedDialog(stationId,
                        _activity.getResources().getString(R.string.noStreamLoadedTitle),
                        _activity.getResources().getString(R.string.noStreamLoadedMessage1, stationName),
                        _activity.getResources().getString(R.string.noStreamLoadedMessage2),
                        _activity.getResources().getString(R.string.noStreamLoadedMessage3),
                        _activity.getResources().getString(R.string.noStreamLoadedHint),
                        R.string.noStreamLoadedCancel1, R.string.noStreamLoadedCancel2, R.string.noStreamLoadedOpenUrl,
                        R.string.noStreamLoadedSendToDeveloper, R.string.noStreamLoadedRetry, 10000, false);
            } catch (Exception ignored) {}
        });
    }

    /**
     * The alert of the no-stream dialog: the default notification sound. A stopped player is
     * prepared again before it starts.
     */
    private static void playAlert() {
        try {
            if (StaticUtils.alertPlayer == null) {
                StaticUtils.alertPlayer = MediaPlayer.create(_activity, Settings.System.DEFAULT_NOTIFICATION_URI);
                // The dialog's buttons stop it without a null check
                if (StaticUtils.alertPlayer == null)
                    StaticUtils.alertPlayer = new MediaPlayer();
            } else {
                StaticUtils.alertPlayer.prepare();
            }
        } catch (Exception ignored) {}
        try {
            StaticUtils.alertPlayer.start();
        } catch (Exception ignored) {}
    }

    /**
     * Follows the redirects of the station's current stream URL off the UI thread, by hand (also
     * between http and https), and keeps the final URL as the stream URL.
     */
    public static void getStationURLRedirect(int stationId) {
        Station station = _activity.getStation(stationId);
        if (station == null)
            return;
        StreamUrls streamUrls = station.streamUrls.get(playerState.currentPlayingURLNumber);
        if (streamUrls == null || streamUrls.url == null)
            return;
        new Thread(() -> {
            String url = streamUrls.url;
            try {
                for (int i = 0; i < 5; i++) {
                    HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
                    cn.setInstanceFollowRedirects(false);
                    cn.setConnectTimeout(5000);
                    cn.setReadTimeout(5000);
                    cn.setRequestProperty("User-Agent", StaticUtils.createUserAgent(streamUrls.userAgent));
                    int responseCode = cn.getResponseCode();
                    String location = cn.getHeaderField("Location");
                    cn.disconnect();
                    if (responseCode < 300 || responseCode >= 400 || location == null)
                        break;
                    url = new URL(new URL(url), location).toString();
                }
            } catch (Exception ignored) {
            }
            if (!url.equals(streamUrls.url)) {
                playerState.previousOldPlayingStationURL = streamUrls.url;
                streamUrls.url = url;
            }
        }).start();
    }

    /**
     * Stations whose titles come from the title server carry "|+++01" in offlineReason, followed by
     * their name there (the station id when none follows). Their ICY titles are then ignored.
     */
    public static synchronized void sendToStreamTitleCommandsServer1(int stationId) {
        Station station = _activity.getStation(stationId);
        if (station == null || station.offlineReason == null || !station.offlineReason.contains("|+++01"))
            return;
        String nameUrl = station.offlineReason.substring(station.offlineReason.indexOf("|+++01") + 6).split("\\|")[0].trim();
        if (nameUrl.isEmpty())
            nameUrl = String.valueOf(stationId);
        RadioApplication.streamTitle1Flg = true;
        streamTitleCommandsServer1 = new StreamTitleCommandsServer1(_activity, nameUrl);
        streamTitleCommandsServer1.execute();
    }

    /**
     * Stops the title poller and its timer, which nothing in the poller cancels.
     */
    public static synchronized void cancelStreamTitleCommandsServer1() {
        if (streamTitleCommandsServer1 != null) {
            if (streamTitleCommandsServer1.streamTitle1LoadJsonTimer != null)
                streamTitleCommandsServer1.streamTitle1LoadJsonTimer.cancel();
            streamTitleCommandsServer1.cancel(true);
            streamTitleCommandsServer1 = null;
        }
        RadioApplication.streamTitle1Flg = false;
    }
}
