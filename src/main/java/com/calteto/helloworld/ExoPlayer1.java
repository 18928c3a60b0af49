package com.calteto.helloworld;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class ExoPlayer1 {
    private String TAG = "** ExoPlayer **";
    private int bufAudio = 0, bufDecode = 0;
    public ExoPlayer player = null;
    private Handler handler;
    /**
     * Looper the player was built on; every Handler in this class posts to it, so all player calls
     * run on that one thread.
     */
    private Looper playerLopper = null;
    private DataSource.Factory dataSourceFactory;
    private Uri sourceUri = null;
    private MediaSource mediaSource = null;
    public int startPlayByDownloadStreamOrPlayFileCreatorCounter = 0;

    private Timer mediaMetadataTimer;
    private TimerTask mediaMetadataTask;
    private String streamTitle = null;

    private RadioService _radioService;
    private MainActivity _activity;

    private int _port;

    /**
     * Set by stopAndDoNotPlayAgain and read by the stop task for error 3, where it ends playback
     * instead of replaying; it is cleared after case 3 and whenever the stop reason equals the
     * playError string.
     */
    private boolean stopAndDoNotPlayAgainFlg = false;

    public VolumeBooster volumeBooster = null;

    public ExoPlayer1(RadioService radioService, int port) {
        _port = port;
        _radioService = radioService;

        // The activity is read from StaticUtils._activity at construction, so it must already be
        // set; it is later used for resources and to disable the volume booster.
        _activity = StaticUtils._activity;

        initPlayer();
    }

    public void initPlayer() {
        // EXTENSION_RENDERER_MODE_PREFER makes the player choose any extension renderers bundled
        // with the app over the platform decoders.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(_radioService).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(_radioService);

        player = new ExoPlayer.Builder(_radioService, renderersFactory)
                 .setTrackSelector(trackSelector)
                 .build();

        playerLopper = player.getApplicationLooper();

        // dataSourceFactory, sourceUri and mediaSource are only assigned once this runnable runs
        // on the looper, so they stay null until then.
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                String userAgent = Util.getUserAgent(_radioService, RadioApplication.userAgent);

                DefaultHttpDataSource.Factory baseDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(100)
                        .setReadTimeoutMs(45000);


                dataSourceFactory = new DefaultDataSourceFactory(_radioService, baseDataSourceFactory);

                sourceUri = Uri.parse("http://127.0.0.1:" + _port + "/" + (int) (Math.random() * 100000));
                MediaItem mediaItem = MediaItem.fromUri(sourceUri);

                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            }
        });

        player.addListener(new Player.Listener() {
            @Override
            public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // All four states fall into one branch, but only BUFFERING with playWhenReady set
                // changes anything: it marks the state isPlaying and clears isRestarting if that
                // flag was set.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                    case Player.STATE_ENDED:
                    case Player.STATE_IDLE:
                    case Player.STATE_READY:
                        if (playbackState == Player.STATE_BUFFERING && playWhenReady) {
                            PlayerUtils.playerState.set("isPlaying");

                            if (PlayerUtils.playerState.get("isRestarting")) {
                                PlayerUtils.playerState.set("isRestarting", false);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onMetadata(Metadata metadata) {
                // While RadioApplication.streamTitle1Flg is set, ICY metadata is ignored entirely
                // and no title fields change.
                if (RadioApplication.streamTitle1Flg) {
                    return;
                }

                if (metadata == null) {
                    return;
                }

                String streamMetadataTitle;

                int mLen = metadata.length();
                if (mLen <= 0) {
                    return;
                }

                // Every entry is scanned, so when several IcyInfo entries arrive in one Metadata,
                // the last one decides streamTitle.
                for (int i = 0; i < mLen; i++) {
                    Metadata.Entry entry = metadata.get(i);

                    if (entry instanceof IcyInfo) {
                        IcyInfo icyInfo = (IcyInfo) entry;

                        streamMetadataTitle = icyInfo.title;
                        // Only titles longer than 4 characters after trimming are accepted.
                        // Example: "Song" trims to length 4, so streamTitle becomes null and
                        // RadioApplication.songTitle keeps its old value. An accepted title goes
                        // through charsetDetector with the current station's offlineReason before
                        // it is published.
                        if (streamMetadataTitle != null && streamMetadataTitle.trim().length() > 4) {
                            streamMetadataTitle = StaticUtils.charsetDetector(streamMetadataTitle, PlayerUtils.playerState.currentPlayingStation.offlineReason);
                            RadioApplication.songTitle = streamMetadataTitle;
                            StaticUtils.setStreamTitle(streamMetadataTitle, false);
                            streamTitle = streamMetadataTitle;
                        } else {
                            streamTitle = null;
                        }

                    }
                }
            }
        });

        // The volume booster is created after the metadata listener is added, so both listeners
        // are registered on the same player.
        initVolumeBooster();
    }

    public void setVolume(final float volume) {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                player.setVolume(volume);
            }
        });
    }

    /**
     * Each call builds a fresh media item on a new random URI and prepares it, so playback
     * restarts from the server instead of resuming. Volume steps and booster state are reapplied
     * on every play. Any exception is swallowed, and in that case getStationURLRedirectFlg is not
     * reset.
     */
    public void play() {
        // Cleared on the calling thread at once, before the posted task runs, so a stale title
        // does not survive into the new session.
        streamTitle = null;

        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.setPlayWhenReady(false);

                    player.setForegroundMode(true);

                    sourceUri = Uri.parse("http://127.0.0.1:" + _port + "/" + (int)(Math.random() * 100000));

                    MediaItem mediaItemPlay = MediaItem.fromUri(sourceUri);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItemPlay);

                    player.prepare(mediaSource);

                    player.play();
                    player.setPlayWhenReady(true);

                    StaticUtils.setSelfVolume(RadioApplication.selfVolumeSteps, false);
                    enableVolumeBooster(RadioApplication.volumeBoosterFlg);

                    PlayerUtils.playerState.getStationURLRedirectFlg = false;
                } catch (Exception ignore) {
                }
            }
        });
    }

    public void pause() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.setPlayWhenReady(false);
                    player.pause();
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Stops instead of pausing, which drops the prepared source; resumePlayer rebuilds a source
     * from sourceUri.
     */
    private void pausePlayer() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                } catch (Exception ignore) {
                }
            }
        });
    }

    public void resume() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Setting false and then true makes the player report a playWhenReady change
                    // even when it was already true.
                    player.setPlayWhenReady(false);
                    player.setPlayWhenReady(true);

                    // The second value is read again from selfVolumeSteps after the first call. If
                    // setSelfVolume stores the new step (5 becomes 6), the second call brings it
                    // back to 5.
                    int s = RadioApplication.selfVolumeSteps + 1;
                    StaticUtils.setSelfVolume(s, false);
                    s = RadioApplication.selfVolumeSteps - 1;
                    StaticUtils.setSelfVolume(s, false);

                    enableVolumeBooster(RadioApplication.volumeBoosterFlg);
                } catch (Exception ignore) {
                }
            }
        });
    }

    private void resumePlayer() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaItem mediaItem = MediaItem.fromUri(sourceUri);
                    // This local variable shadows the field, so the mediaSource field still refers
                    // to the source from the last play.
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                    player.play();
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Posted like the other calls; player calls posted after this one reach a released player, and
     * their exceptions are swallowed.
     */
    public void release() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.release();
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * VolumeBooster is registered as a player listener. If LoudnessEnhancer is unavailable or
     * setup throws, the activity is told to disable the booster.
     */
    public void initVolumeBooster() {
        try {
            volumeBooster = new VolumeBooster(this);
            player.addListener(volumeBooster);
            if (!volumeBooster.checkLoudnessEnhancerAvailability(true)) {
                disableVolumeBooster();
            }
        }
        catch (Exception e) {
            disableVolumeBooster();
        }
    }

    private void disableVolumeBooster() {
        _activity.disableVolumeBooster(true);
    }

    /**
     * Runs on the calling thread; play and resume call it on the looper. The enabled state is set
     * both before and after the booster is pointed at the player's current audio session id.
     */
    public void enableVolumeBooster(boolean isEnabled) {

        if (volumeBooster != null) {
            volumeBooster.setEnabled(isEnabled);
            volumeBooster.onAudioSessionIdChanged(player.getAudioSessionId());
            volumeBooster.setEnabled(isEnabled);
        }
    }

    /**
     * Only stops the player; unlike stop, it changes no shared player state.
     */
    public void stopImmediately() {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                } catch (Exception ignore) {}
            }
        });
    }

    public void showStreamTitle() {
        StaticUtils.setStreamTitle(RadioApplication.songTitle, false);
    }

    public void stop(final String stopString, final int errorNumber, final Boolean stopByTimerFlg, final Boolean fromReStartPlayFlg, final Boolean manuallyStopFlg) {
        stopPlayer(stopString, errorNumber, stopByTimerFlg, fromReStartPlayFlg, manuallyStopFlg);
    }

    /**
     * The player stop is posted to the looper. The follow-up logic runs on the Timer's own thread
     * and is not synchronized with the looper.
     */
    private void stopPlayer(final String stopString, final int errorNumber, final Boolean stopByTimerFlg, final Boolean fromReStartPlayFlg, final Boolean manuallyStopFlg) {
        new Handler(playerLopper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                }
                catch (Exception ignore) {}
            }
        });

        final Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Manual stops, timer stops and error 4 take the final stop path: the state is set
                // to isStopping and reset with initState.
                if (manuallyStopFlg || stopByTimerFlg || errorNumber == 4) {
                    // A stop reason of stopByBecomingNoisy is never overwritten by a later reason.
                    if (stopString != null && !PlayerUtils.playerState.stopString.equals(_activity.getResources().getString(R.string.stopByBecomingNoisy))) {
                        PlayerUtils.playerState.stopString = stopString;
                    }

                    if (errorNumber != 4) {
                        // Error 4 skips stopRecord; otherwise stopRecord gets 1 when the kept
                        // reason is stopByBecomingNoisy, else 0.
                        PlayerUtils.stopRecord((PlayerUtils.playerState.stopString.equals(_activity.getResources().getString(R.string.stopByBecomingNoisy)))?1:0);
                    }

                    PlayerUtils.playerState.set("isStopping");
                    PlayerUtils.playerState.initState();
                } else {
                    // A restart only queues a new play via playerManagerPlay(false); the stop
                    // reason and error number are ignored.
                    if (fromReStartPlayFlg) {
                        PlayerUtils.playerState.set("isPreparePlaying");
                        PlayerUtils.playerManagerPlay(false);
                    } else {
                        if (stopString != null) {
                            PlayerUtils.playerState.stopString = stopString;
                        }

                        // При ошибке воспроизведения станцию снова разрешено воспроизводить
                        if (stopString != null && stopString.equals(_activity.getResources().getString(R.string.playError))) {
                            stopAndDoNotPlayAgainFlg = false;
                        }

                        // Error 0 reconnects, 1 replays with playerManagerPlay(true), 2 ends and
                        // rechecks whether the station is online, and 3 ends or replays depending
                        // on stopAndDoNotPlayAgainFlg. Any other number does nothing.
                        switch (errorNumber) {
                            case 0: // Переподключение
                                PlayerUtils.playerState.set("isReConnect");
                                PlayerUtils.playerState.set("isStopping");
                                PlayerUtils.playerManagerReConnect(errorNumber);
                                break;

                            case 1:
                                PlayerUtils.playerState.set("isPreparePlaying");
                                PlayerUtils.playerManagerPlay(true);
                                break;

                            case 2:
                                PlayerUtils.playerState.set("isStopping");
                                PlayerUtils.playerState.initState();
                                // loadFirstBytes is reset to 0 before the online check, so that
                                // check starts from zero.
                                RadioApplication.loadFirstBytes = 0;
                                PlayerUtils.checkStationOnline(PlayerUtils.playerState.currentPlayingStation.id, true, false);
                                break;
                            case 3:
                                if (stopAndDoNotPlayAgainFlg) {
                                    PlayerUtils.playerState.set("isStopping");
                                    PlayerUtils.playerState.initState();
                                } else {
                                    PlayerUtils.playerState.set("isPreparePlaying");
                                    PlayerUtils.playerManagerPlay(true);
                                }
                                // Cleared in both branches, so only one error-3 stop is blocked
                                // per call to stopAndDoNotPlayAgain.
                                stopAndDoNotPlayAgainFlg = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
                t.cancel();
            }
        };
        // The first run is scheduled after 50 ms, and the cancel at its end stops the 100 ms
        // repeat, so the task normally runs once.
        t.scheduleAtFixedRate(tt, 50, 100);
    }

    public void stopAndDoNotPlayAgain() {
        stopAndDoNotPlayAgainFlg = true;
    }
}
