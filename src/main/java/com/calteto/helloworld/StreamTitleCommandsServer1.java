/*
 * Polls a song-title endpoint on a repeating Timer and publishes changes to the now-playing title.
 * The constructor assembles the URL and the Referer header from Base64 constants XOR-ed with the
 * digits of StaticUtils.k2, with nameUrl between the two parts. doInBackground only schedules the
 * timer and returns, so polling continues on the timer's thread until streamTitle1LoadJsonTimer is
 * cancelled. Each poll reads the body, XOR-decodes it with the same key and parses "artist" and
 * "title". The joined title is published only when it differs from the last one.
 */
package com.calteto.helloworld;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamTitleCommandsServer1 extends AsyncTask<Object, Void, Void> {
    public static final String TAG = "** ControlJson1 **";

    private String controlJsonUrl;
    private int port;
    private InetAddress address;
    private long offset = 0;
    private URLConnection cn = null;
    /**
     * Starts empty, so the first poll that yields a non-empty title always publishes it.
     */
    private String songTitleOldStr = "";
    private String songTitle;
    private String referer;
    private Integer errorHandlerCallCount = 0;
    private static MainActivity _activity;

    public StreamTitleCommandsServer1(MainActivity activity, String nameUrl) {
        _activity = activity;

        String controlServerConnectStr = "WUVFQg4bHgQAHAUNBB8FABoBAwsAAAABAR4=";
        byte[] controlServerConnectBytes = Base64.decode(controlServerConnectStr, Base64.DEFAULT);
        controlJsonUrl = new String(
                StaticUtils.xorWithKey(controlServerConnectBytes,
                        String.valueOf(StaticUtils.k2).getBytes()));
        controlJsonUrl += nameUrl;

        String controlServerConnectStr2 = "H1tCXVo=";
        byte[] controlServerConnectBytes2 = Base64.decode(controlServerConnectStr2, Base64.DEFAULT);
        String controlJsonUrl1 = new String(
                StaticUtils.xorWithKey(controlServerConnectBytes2,
                        String.valueOf(StaticUtils.k2).getBytes()));
        controlJsonUrl += controlJsonUrl1;


        String controlJsonUrl2 = "WUVFQg4bHkVYRlhR";
        byte[] controlJsonUrl2Bytes = Base64.decode(controlJsonUrl2, Base64.DEFAULT);

        referer = new String(
                StaticUtils.xorWithKey(controlJsonUrl2Bytes,
                        String.valueOf(StaticUtils.k2).getBytes()));
    }

    public TimerTask streamTitle1LoadJsonTask;
    public Timer streamTitle1LoadJsonTimer = null;

    protected void onPreExecute() {
    }

    protected Void doInBackground(Object... voids) {

        streamTitle1LoadJsonTask = new TimerTask() {
            public void run() {
                loadJson();
            }
        };

        streamTitle1LoadJsonTimer = new Timer();
        // The first poll runs after 10 ms and then every 9 seconds at fixed rate, so polls that
        // ran late because of the 15 second timeouts are made up in quick succession.
        streamTitle1LoadJsonTimer.scheduleAtFixedRate(streamTitle1LoadJsonTask, 10, 9000);

        return null;
    }

    protected void onPostExecute(Void aVoid) {
    }

    protected InputStream connectToStream() {

        InputStream jsonStream = null;

        try {

            URL url = new URL(controlJsonUrl);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            // Each request carries the app's user agent and the decoded referer as headers.
            con.setRequestProperty("User-Agent", RadioApplication.userAgent);
            con.setRequestProperty("Referer", referer);
            jsonStream = con.getInputStream();
            if (jsonStream == null) {
                errorHandler(new Exception("jsonStream == null"));
            }

        } catch (IOException e) {
            errorHandler(e);
        }

        return jsonStream;
    }

    private void loadJson() {

        InputStream jsonStream = connectToStream();
        if (jsonStream == null) {
            errorHandler(new Exception("jsonStream == null"));
        } else {
            String res = null;
            try (jsonStream) {

                ByteArrayOutputStream result = new ByteArrayOutputStream();

                int length;

                byte[] buffer = new byte[16384];
                while ((length = jsonStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                res = result.toString("UTF-8");

                // The response is XOR-decoded with the same key before JSON parsing; a body that
                // does not decode to valid JSON goes to the JSONException path.
                res = StaticUtils.xorString1(res, String.valueOf(StaticUtils.k2));

                jsonParse(res);

            } catch (Exception e) {
                errorHandler(e);
            }
        }
    }

    private void jsonParse(String jsonStr) {
        String songTitleFinalStr = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            String artistTitleStr = jsonObj.getString("artist");
            String songTitleStr = jsonObj.getString("title");

            // Both a null and the literal string "null" become empty. For example, artist "null"
            // and title "Song" give " - Song", which trims to "- Song", and two empty parts give
            // "-".
            artistTitleStr = (artistTitleStr == null || artistTitleStr.contentEquals("null")) ? "" : artistTitleStr;
            songTitleStr = (songTitleStr == null || songTitleStr.contentEquals("null")) ? "" : songTitleStr;

            songTitleFinalStr = artistTitleStr + " - " + songTitleStr;
            songTitleFinalStr = songTitleFinalStr.trim();

            if (!songTitleOldStr.contentEquals(songTitleFinalStr)) {
                callSetStreamTitle(songTitleFinalStr);
            }

        } catch (JSONException e) {
            // On a parse failure songTitleFinalStr is usually still empty, so the displayed title
            // is cleared; the next good poll then differs and is published again.
            callSetStreamTitle(songTitleFinalStr);
            errorHandler(e);
        } catch (Exception e) {
            callSetStreamTitle(songTitleFinalStr);
            errorHandler(e);
        }
    }

    private void callSetStreamTitle(String songTitleFinalStr) {

        // The shared title is set on the polling thread before the UI update is posted.
        RadioApplication.songTitle = songTitleFinalStr;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StaticUtils.setStreamTitle(songTitleFinalStr, true);
            }
        });
        // Updated on the polling thread right after posting, so the next poll compares against the
        // title just sent even if the UI has not run it yet.
        songTitleOldStr = songTitleFinalStr;
    }

    private void errorHandler(Exception exception) {
        // The counter lives for the whole instance and is never reset, so across all repeating
        // polls only the first error ever calls closeSockets.
        errorHandlerCallCount += 1;
        if (errorHandlerCallCount > 1)
            return;

        closeSockets();

    }

    private void closeSockets() {
    }
}
