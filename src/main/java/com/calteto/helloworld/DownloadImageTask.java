/*
 * Downloads an image in the background and shows it in the given ImageView. Small images are
 * decoded straight from the stream. For big images the bytes are buffered while a progress bar
 * moves, first from a timer that simulates connection progress and then from real byte counts; on
 * Android 7+ the bytes and image height are then kept in RadioApplication. onPostExecute sets the
 * bitmap on the UI thread and, for big images, swaps the progress holder for the image and records
 * the URL in the song info list. The timer field is shared between the timer's posted runnable and
 * the download thread, and whichever cancels the timer first clears the field.
 */
package com.calteto.helloworld;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    Boolean bigImageFlg = false;
    ImageView imageView;
    InputStream inStream = null;
    String imageURL;
    String albumStr;
    /**
     * Created when the task is constructed, so posted progress updates run on the looper of the
     * thread that built the task.
     */
    Handler handler = new Handler();
    int nowLength = 0;
    int totalLength = 0;
    /**
     * The simulated phase fills 90000 of a 150000 scale, that is 60%. Real progress takes over
     * once the downloaded fraction passes that same 60%.
     */
    int preConnectionTotalLength = 150000;
    int preConnectionLength = 90000;

    public static final String TAG = "** DownloadImage **";

    Timer updatePlayImageDownloadProgressBarConnectionThreadTimer;
    TimerTask updatePlayImageDownloadProgressBarConnectionThreadTask;
    int updateProgressBarCount = 0;

    public DownloadImageTask(ImageView imageView, Boolean  bigImageFlg, String albumStr) {
        this.imageView = imageView;
        this.bigImageFlg = bigImageFlg;
        this.albumStr = albumStr;
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;

        imageURL = urls[0];
        updateProgressBarCount = 0;
        updatePlayImageDownloadProgressBarConnectionThreadTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // simulated progress while connecting, reaches preConnectionLength after 60 ticks
                        int progressLength = (int) ((float) preConnectionLength * updateProgressBarCount * 40.0F / 2400.0F);
                        StaticUtils.updatePlayImageDownloadProgressBar(preConnectionTotalLength, progressLength);

                        // The download thread may have cancelled the timer and cleared the field.
                        Timer timer = updatePlayImageDownloadProgressBarConnectionThreadTimer;
                        // At tick 60, about 2.4 s at 40 ms, progress is 90000 * 60 * 40 / 2400 =
                        // 90000 and the timer stops. The download loop may stop it earlier.
                        if (updateProgressBarCount == 60 && timer != null) {
                            timer.cancel();
                            updatePlayImageDownloadProgressBarConnectionThreadTimer = null;
                        }
                        updateProgressBarCount++;
                    }
                });
            }
        };

        try {
            if (bigImageFlg) {
                updatePlayImageDownloadProgressBarConnectionThreadTimer = new Timer();
                // Ticks every 40 ms, starting immediately; only big images get simulated progress.
                updatePlayImageDownloadProgressBarConnectionThreadTimer.scheduleAtFixedRate(updatePlayImageDownloadProgressBarConnectionThreadTask, 0, 40);

            }

            // A missing content-length header gives -1; the image is still read to its end.
            totalLength = initConnection(imageURL);

            if (bigImageFlg) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                int lastTotalLength = 0;
                final int maxReadSize = 16 * 1024;

                final byte[] rawData = new byte[maxReadSize];
                int readSize;
                while(((readSize = inStream.read(rawData)) != -1)) {
                    bao.write(rawData, 0, readSize);
                    nowLength += readSize;
                    // Example: with totalLength 200000, real updates start once nowLength exceeds
                    // 120000. With totalLength -1 the ratio is negative, so only the timer and the
                    // final call move the bar.
                    if ( ((float)nowLength/(float)totalLength) > ((float)preConnectionLength)/((float)preConnectionTotalLength) ) {
                        // Throttles real updates to at most one per 4000 new bytes.
                        if ( (nowLength-lastTotalLength) < 4000) {
                            continue;
                        } else {
                            lastTotalLength = nowLength;
                        }

                        Timer timer = updatePlayImageDownloadProgressBarConnectionThreadTimer;
                        if(timer!=null) {
                            timer.cancel();
                            updatePlayImageDownloadProgressBarConnectionThreadTimer = null;
                        }

                        StaticUtils.updatePlayImageDownloadProgressBar(totalLength, nowLength);
                    }
                }
                // Marks the bar full; when the length is unknown, both arguments are -1.
                StaticUtils.updatePlayImageDownloadProgressBar(totalLength, totalLength) ;
                byte[] byteArray = bao.toByteArray();
                // nowLength equals the array length here, since every byte read was written to
                // bao.
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, nowLength);

                // big image on Android 7+: keep the downloaded bytes and the image height
                if ((bigImageFlg) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    RadioApplication.bigPlayImageByteArray = byteArray;
                    RadioApplication.bigPlayImageFingerPrint = bitmap.getHeight();
                }
            } else {
                // Small images get no progress reporting.
                bitmap = BitmapFactory.decodeStream(inStream);
            }

        } catch (Exception ex) {}
        // Closes the stream on every path. When a failed connection left the stream null, the
        // close throws, the exception is ignored, and the task returns null.
        try { inStream.close(); } catch (Exception ex) {}

        return bitmap;
    }


    protected void onPostExecute(final Bitmap resultImage) {
        // A failed download or decode leaves the view and the progress holder as they are.
        if (resultImage == null) {
            return;
        }

        StaticUtils._activity.runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(resultImage);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // new station image
                if (!DownloadImageTask.this.bigImageFlg) {
                    StaticUtils.setCurrentPlayImageViewState(true, null);
                } else {
                    // big images
                    StaticUtils._activity.playImageDownloadProgressBarHolder.setVisibility(View.GONE);
                    StaticUtils._activity.currentPlayBigImage.setVisibility(View.VISIBLE);
                    // If the byte count differs from a given content-length, an empty URL is
                    // stored at index 4 instead of the image URL.
                    if (totalLength != nowLength && totalLength != -1) imageURL="";
                    RadioApplication.playInfoHolderSongInfo.set(4, imageURL);
                }
            }
        });
    }

    // streams connection
    // -----------------------------------------------------------------------------------------
    protected int initConnection(String u) {
        URLConnection c;
        int l = 0;
        try {
            URL url = new URL(u);
            c = url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // The content length is read before the stream is opened, so if opening fails the
            // returned length may already be set while inStream is null.
            l = c.getContentLength();
            inStream = c.getInputStream();
        } catch (Exception ex) {
            inStream = null;
        }

        return l;
    }
}
