/*
 * One-shot AsyncTask that looks up song details for the current stream title. The constructor
 * builds the request URL by Base64-decoding a constant, XOR-ing it with the digits of
 * StaticUtils.k2 and appending nameUrl. doInBackground fetches the JSON and reads artist, album,
 * track and artwork URL from the first element of "results". It then stores them in
 * RadioApplication.playInfoHolderSongInfo and pushes them to the play-info holder and the
 * Bluetooth metadata. The artwork download is posted to the UI thread from the parser.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamTitleCommandsServer extends AsyncTask<Object, Void, Void> {
    public static final String TAG = "** ControlJson **";

    private String controlJsonUrl;
    private StaticUtils.ErrorSendToServer errorSendToServer;
    private int port;
    private InetAddress address;
    private long offset = 0;
    private URLConnection cn = null;
    private Integer errorHandlerCallCount = 0;
    /**
     * Static, so the activity passed to the most recent constructor is the one every instance
     * uses.
     */
    private static MainActivity _activity;

    public StreamTitleCommandsServer(MainActivity activity, String nameUrl, String _songTitle) {
        _activity = activity;
        songTitle = _songTitle;

        String controlServerConnectStr = "WUVFQkcOHh5YRkFaVEIfU0REXVQfUVtZHkJUU0ZXWQ5FV0ZZDA==";
        byte[] controlServerConnectBytes = Base64.decode(controlServerConnectStr, Base64.DEFAULT);
        controlJsonUrl = new String(
                StaticUtils.xorWithKey(controlServerConnectBytes,
                        String.valueOf(StaticUtils.k2).getBytes()));
        controlJsonUrl += nameUrl;
    }
    /**
     * Parsed values start null and stay null when the request or parsing fails; songTitle is the
     * title passed in, used as the fallback.
     */
    private String singerStr = null, albumStr = null, songTitleStr = null, songTitle;
    private String artworkUrl = null;
    private int resultsLength = 0;

    protected void onPreExecute() {
    }

    protected Void doInBackground(Object... voids) {

        InputStream jsonStream = connectToStream();

        if (jsonStream == null) {
            errorHandler(new Exception("jsonStream == null"));
        } else {
            String res = null;
            // Try-with-resources on the existing variable closes the stream on both success and
            // failure.
            try (jsonStream) {

                ByteArrayOutputStream result = new ByteArrayOutputStream();

                int length;

                byte[] buffer = new byte[16384];


                while ((length = jsonStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                // The body is decoded as UTF-8 only after it has all been read, so a multi-byte
                // character split across reads stays intact.
                res = result.toString("UTF-8");
                jsonParse(res);

            } catch (Exception e) {
                errorHandler(e);
            }
        }
        // Falls back to the title passed in when parsing did not set one, so slot 2 is never left
        // null by a failed lookup unless songTitle itself is null.
        if (songTitleStr == null)
            songTitleStr = songTitle;

        // song info slots: singer, album, song title, artwork url
        RadioApplication.playInfoHolderSongInfo.set(0, singerStr);
        // The slots are written even after an error, so stale details from an earlier song are
        // replaced with null.
        RadioApplication.playInfoHolderSongInfo.set(1, albumStr);
        RadioApplication.playInfoHolderSongInfo.set(2, songTitleStr);
        RadioApplication.playInfoHolderSongInfo.set(3, artworkUrl);

        // The holder is refreshed only when playInfoState is 2; the Bluetooth metadata below is
        // sent in every case.
        if (RadioApplication.playInfoState == 2) {
            StaticUtils.showPlayInfoHolder();
        }
        StaticUtils.showBluetoothMetadata(songTitleStr, singerStr, PlayerUtils.playerState.currentPlayingStation.name);

        return null;
    }

    protected InputStream connectToStream() {

        InputStream jsonStream = null;

        try {
            URL url = new URL(controlJsonUrl);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);

            jsonStream = con.getInputStream();
            if (jsonStream == null) {
                errorHandler(new Exception("jsonStream == null"));
            }

        } catch (IOException e) {
            errorHandler(e);
        }

        return jsonStream;
    }

    private void jsonParse(String jsonStr) {

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONArray resultsJSONArray = jsonObj.getJSONArray("results");
            // A missing "results" key or an empty array throws JSONException here, so nothing is
            // set and the fallback title is used.
            JSONObject firstResult = resultsJSONArray.getJSONObject(0);

            // Each getString throws when its key is missing, so a later missing key leaves the
            // earlier fields set and the rest null.
            singerStr = firstResult.getString("artistName");
            albumStr = firstResult.getString("collectionName");
            songTitleStr = firstResult.getString("trackName");

            artworkUrl = firstResult.getString("artworkUrl100");

            // Copies into effectively final locals so the anonymous Runnable can capture them.
            String artworkUrlFinal = artworkUrl;
            String albumFinalStr = albumStr;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (artworkUrlFinal != null) {

                        StaticUtils.setCurrentPlayImageViewState(false, songTitle);
                        new DownloadImageTask(_activity.currentPlayImage, false, albumFinalStr)
                                .execute(artworkUrlFinal);

                        // The image is tagged with the title passed in, not the parsed track name.
                        _activity.currentPlayImage.setTag(songTitle);
                        RadioApplication.playImageViewState = true;
                    } else {
                        StaticUtils.setCurrentPlayImageViewState(false, songTitle);
                    }
                }
            });

        } catch (JSONException e) {
            errorHandler(e);
        }
    }

    private void errorHandler(Exception exception) {
        // The counter is per instance and never reset, so only the first error calls closeSockets
        // and later ones are only counted.
        errorHandlerCallCount += 1;
        if (errorHandlerCallCount > 1)
            return;

        closeSockets();


    }
    public void closeSockets() {
    }
    public void logFlags() {
    }
    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
