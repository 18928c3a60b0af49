/*
 * Background task that fills RadioApplication.playFile with repeated copies of the first bytes of
 * raw resource loop1, skipped once RadioApplication.isPlayFileCreated is set. While it writes, it
 * counts down on the positive button of the activity's createPlayFileDialog. The constructor
 * disables that button, and the end of the work re-enables it with a finished or error label.
 * Later runs only refresh RadioApplication.playFileLength.
 */
package com.calteto.helloworld;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;

public class PlayFileCreator extends AsyncTask<String, String, String> {

	public static final String TAG = "** PlayFileCreator **";
    private int emptyChunkLength = 10032;
	private int offset;

	/**
	 * These are static, so each new instance replaces the activity, player, button and labels used
	 * by any earlier one.
	 */
	private static MainActivity _activity;
	private static Player _player;
	private static Button createPlayFileDialogButton;
	private static String createPlayFileButtonStr1;
	private static String createPlayFileButtonStr2;


	public PlayFileCreator(MainActivity activity, Player player) {
		_activity = activity;
		_player = player;
		// Touches a dialog button, so construction runs on the UI thread with createPlayFileDialog
		// already shown, otherwise getButton has no button to return.
		createPlayFileDialogButton = _activity.createPlayFileDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		createPlayFileDialogButton.setEnabled(false);
		createPlayFileButtonStr1 = _activity.getResources().getString(R.string.createPlayFileButton1);
		createPlayFileButtonStr2 = _activity.getResources().getString(R.string.createPlayFileButton2);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected String doInBackground(String... params) {
		if (!RadioApplication.isPlayFileCreated)
		try (InputStream stream = _activity.getResources().openRawResource(R.raw.loop1)) {
			int emptyChunkLength = this.emptyChunkLength;
			long maxSize = (long) 10 * 1000 * 1000;
			// Example: 10,000,000 / 10032 gives 996 chunks, written back to back from offset 0 up
			// to 9,991,872 bytes.
			long cnt = maxSize / emptyChunkLength;

			byte[] empty = new byte[11000];
			// Only the first emptyChunkLength bytes of the 11000-byte buffer are read from the
			// resource and written.
			stream.read(empty, 0, emptyChunkLength);

			int cntrSmall = 10;
			// cnt / 10 is integer division giving 99, so the button updates at chunks 99, 198 and
			// so on up to 990, showing 10 down to 1.
			int cntrStep = Math.round(cnt / 10);

			long seekPos = 0;
			int seekPosSize = emptyChunkLength;
			
			for (int i = 1; i <= cnt; i ++) {
				RadioApplication.playFile.seek(seekPos);
				seekPos = seekPos + seekPosSize;
				RadioApplication.playFile.write(empty, 0, emptyChunkLength);
				
				if (i % cntrStep == 0)
				{
					final int cntrSmallFinal = cntrSmall;
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							createPlayFileDialogButton.setText(createPlayFileButtonStr1 + " " + cntrSmallFinal + "...");
						}
					});
					cntrSmall--;
				}
			}
			RadioApplication.playFileLength = RadioApplication.playFile.length();
			RadioApplication.isPlayFileCreated = true;
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					createPlayFileDialogButton.setText(createPlayFileButtonStr2);
					createPlayFileDialogButton.setEnabled(true);
					createPlayFileDialogButton.invalidate();
				}
			});
			// Player resets this counter in start().
			if (_player != null) _player.startPlayByDownloadStreamOrPlayFileCreatorCounter++;
		} catch (Exception ex) {
			// The button closes the dialog and tells that the file could not be made.
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					createPlayFileDialogButton.setText(R.string.playError);
					createPlayFileDialogButton.setEnabled(true);
				}
			});
		}
		else
		{
			try
			{
				// On later runs the file is left as it is and only its length is read; an
				// IOException keeps the previous length.
				RadioApplication.playFileLength = RadioApplication.playFile.length();
			} catch (IOException e) {
			}
		}
		return "";
	}

	private void startSocketServer() {
	}
	
	
	@Override
	protected void onPostExecute(String v) {
		
	}
}
