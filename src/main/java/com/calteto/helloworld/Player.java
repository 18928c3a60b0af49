/*
 * Wraps one MediaPlayer that plays audio from a local HTTP address and mirrors its life cycle into
 * PlayerUtils.playerState. connectPlay sets the source and prepares it; the prepared listener
 * calls startPlay, which marks the state as playing, starts output and installs the completion and
 * error listeners. Those listeners and the failure paths in connectPlay call stop, whose arguments
 * choose between reconnecting, replaying and a final stop.
 */
package com.calteto.helloworld;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Player{
	public MediaPlayer mPlayer;
	private RadioService _radioService;
	private MediaMetadataRetriever metaRetriver;
	private TimerTask mediaMetadataTask;
	private Timer mediaMetadataTimer;
	private String TAG = "** Player **";

	public Player(RadioService radioService)
	{
		_radioService = radioService;
		mPlayer = new MediaPlayer();
		// STREAM_MUSIC ties output to the media volume; it has to be set before prepare.
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		initPlayer();
	}
	
	private void initPlayer()
	{
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				startPlay();
			}
		});
	}

	public void connectPlay() {
		try {
			// A failure of setDataSource or prepare stops playback with the play error.
			mPlayer.setDataSource("http://127.0.0.1:1775");
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// Mode 4 with the error flags false takes stopPlayer's final-stop branch, which keeps
			// this text in playerState.stopString.
			stop(_radioService.getResources().getString(R.string.playError), 4, false, false, false);
			return;
		}
		try {
			// prepare() blocks the calling thread until the source at the local address is ready
			// or fails.
			mPlayer.prepare();
		} catch (IllegalStateException | IOException e) {
			stop(_radioService.getResources().getString(R.string.playError), 4, false, false, false);
		}
	}

	public void startPlay() {
		// The state is marked as playing, and any isRestarting flag cleared, before output starts.
		PlayerUtils.playerState.set("isPlaying");
		if (PlayerUtils.playerState.get("isRestarting")) {
			PlayerUtils.playerState.set("isRestarting", false);
		}
		mPlayer.start();
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A radio stream that ends while playing is reconnected.
				if (PlayerUtils.playerState.get("isPlaying"))
					stop(null, 0, false, false, false);
			}
		});

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The stream failed or dropped: reconnect. Returning true marks the error as
				// handled, so the completion listener is not called for it.
				stop(null, 0, false, false, false);
				return true;
			}
		});
		
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
	}

	public void pause() {
		pausePlayer();
	}

	private void pausePlayer() {
		mPlayer.pause();
	}

	public void resume() {
		resumePlayer();
	}

	private void resumePlayer() {
		mPlayer.start();
	}

	public void stop(String stopString, int stopMode, Boolean isHttpError, Boolean isConnectError, Boolean fromExit) {
		stopPlayer(stopString, stopMode, isHttpError, isConnectError, fromExit);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this Player, so
	 * construction needs a thread that has one.
	 */
	private Handler downloadIntervalHandler = new Handler();

	public int startPlayByDownloadStreamOrPlayFileCreatorCounter = 0;
	public PlayFileCreator playFileCreator;

	private void stopPlayer(String stopString, int stopMode, Boolean isHttpError, Boolean isConnectError, Boolean fromExit) {
		// stop() and reset() throw IllegalStateException in some player states, which is ignored
		// here; after reset the player is idle and connectPlay can set a source again.
		try { mPlayer.stop();  } catch (Exception ex2) {  }
		try { mPlayer.reset(); } catch (Exception ex2) {  }
		
		// The Boolean arguments are unboxed here, so a null one throws. isConnectError outranks
		// stopMode; for example stop(null, 0, false, false, false) sets isReConnect, then
		// isStopping, and calls playerManagerReConnect(0).
		if (!fromExit && !isHttpError && stopMode != 4) {
			if (isConnectError) {
				PlayerUtils.playerState.set("isPreparePlaying");
				PlayerUtils.playerManagerPlay(false);
			} else if (stopMode == 0) {
				PlayerUtils.playerState.set("isReConnect");
				PlayerUtils.playerState.set("isStopping");
				PlayerUtils.playerManagerReConnect(stopMode);
			} else if (stopMode == 1) {
				PlayerUtils.playerState.set("isPreparePlaying");
				PlayerUtils.playerManagerPlay(true);
			} else if (stopMode == 2) {
				// Mode 2 resets the state without the stopRecord call that the final branch makes.
				PlayerUtils.playerState.set("isStopping");
				PlayerUtils.playerState.initState();
			} else if (stopMode == 3) {
				PlayerUtils.playerState.set("isPreparePlaying");
				PlayerUtils.playerManagerPlay(true);
			}
		} else {
			// fromExit, an HTTP error or mode 4 end here: a non-null message is kept, recording is
			// stopped and the state is reset.
			if (stopString != null) {
				PlayerUtils.playerState.stopString = stopString;
			}
			PlayerUtils.stopRecord(0);
			PlayerUtils.playerState.set("isStopping");
			PlayerUtils.playerState.initState();
		}
	}
	
	public void start() {
		// Resets the counter that PlayFileCreator increments after filling the play file.
		startPlayByDownloadStreamOrPlayFileCreatorCounter = 0;
	}
}
