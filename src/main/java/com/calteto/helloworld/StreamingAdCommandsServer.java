/*
 * Runs in the background to look up the current song. It builds a request URL from a stored
 * encoded base plus the given song text, downloads the JSON reply and parses the first track in
 * it. When that track's title is found in the song text, its id, title and credits go into
 * RadioApplication.streamingAdHolderSongInfo and StaticUtils.showStreamingAdHolder() is called.
 * Every failure goes to errorHandler, whose per-instance counter lets only the first error reach
 * closeSockets.
 */
package com.calteto.helloworld;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingAdCommandsServer extends AsyncTask<Object,Void,Void> {
    public static final String TAG = "** streamingAdJson **";

    /**
     * Static, so each new instance replaces the activity seen by every other instance.
     */
    private static MainActivity _activity;

    private String songSingerSongTitle;
    private String controlJsonUrl;
    /**
     * Counts errorHandler calls for this instance; one failure can cause two calls, as
     * doInBackground shows.
     */
    private Integer errorHandlerCallCount = 0;

    public StreamingAdCommandsServer(MainActivity activity, String songSingerSongTitle) {
        this._activity = activity;
        this.songSingerSongTitle = songSingerSongTitle;

        // The base URL is stored XOR-encoded; the song title is appended to it
        byte[] bytesX = Base64.decode(
                "WUVFQkcOHh5CUFFGHEtHR18aUl5cHUdVQVgeQVFVQ1JZDV1aUl1EVlEJUENFW0dAFAMBRkZVUloUAARGVF1UU0dRFAMBQlhVSF1YQUARAwFUQl1HXlVUFFhdXFhFDwISXldXQVFADAEXQ0FRQ0gM"
                ,0);
        // The XOR key is the bytes of k2's string form. The song text is appended as given, so
        // callers pass it URL-encoded, and jsonParse decodes it again for matching.
        this.controlJsonUrl =
                new String(StaticUtils.xorWithKey(bytesX, String.valueOf(StaticUtils.k2).getBytes()))+songSingerSongTitle;
    }

    public void logFlags() {}

    protected void onPreExecute() {}

    /**
     * Returns the open response stream, or null after reporting an IOException; connecting and
     * reading each give up after 15 seconds.
     */
    protected InputStream connectToStream() {
        InputStream jsonStream = null;
        try {
            URL url = new URL(controlJsonUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            jsonStream = connection.getInputStream();
            if (jsonStream == null) {
                errorHandler(new Exception("jsonStream == null"));
            }
        } catch (IOException e) {
            errorHandler(e);
        }

        return jsonStream;
    }

    protected Void doInBackground(Object... parameters) {
        InputStream jsonStream = connectToStream();

        // A failed connect has already called errorHandler once, so this second call only raises
        // the counter to 2 and returns early.
        if (jsonStream == null) {
            errorHandler(new Exception("jsonStream == null"));
        } else {
            // Closes the stream when reading and parsing end, including when they throw.
            try (jsonStream) {
                String jsonString = new String();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[16384];
                while (true) {
                    // The whole body is collected as bytes before decoding, so a UTF-8 character
                    // split across two 16 KiB reads still decodes correctly.
                    int length = jsonStream.read(bytes);
                    if (length == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(bytes, 0, length);
                }

                jsonString = byteArrayOutputStream.toString("UTF-8");

                jsonParse(jsonString);
            } catch (Exception e) {
                errorHandler(e);
            }
        }

        return null;
    }

    /**
     * Expects result.tracks to be an object and uses whichever key its iterator yields first. An
     * empty tracks object makes next() throw NoSuchElementException, which is not caught here but
     * reaches the catch in doInBackground.
     */
    private void jsonParse(String jsonString) {
        try {
            JSONObject rootObj = new JSONObject(jsonString);
            JSONObject resultObj = rootObj.getJSONObject("result");
            JSONObject tracksObj = resultObj.getJSONObject("tracks");
            Iterator<String> iterator = tracksObj.keys();
            JSONObject trackObj = tracksObj.getJSONObject(iterator.next());
            Long songId = trackObj.getLong("id");
            String songTitle = trackObj.getString("title");
            // Title without its last character, used only for matching
            String shortSongTitle = songTitle.substring(0,songTitle.length()-1).trim();

            String otherSingers = trackObj.getString("credits");

            // The title arrives URL-encoded for the query; it is matched as the plain text.
            String plainSongSingerSongTitle = URLDecoder.decode(songSingerSongTitle, "UTF-8").toLowerCase();
            // Example: song text Some+Artist+-+Yesterday decodes to some artist - yesterday, the
            // title Yesterday shortens to yesterda, and contains() gives true.
            Boolean titleMatches = plainSongSingerSongTitle.contains(shortSongTitle.toLowerCase());

            if (titleMatches) {
                // The holder list must already have at least three entries, since List.set cannot
                // grow it.
                RadioApplication.streamingAdHolderSongInfo.set(0, songId.toString());
                RadioApplication.streamingAdHolderSongInfo.set(1, songTitle);
                RadioApplication.streamingAdHolderSongInfo.set(2, otherSingers);

                StaticUtils.showStreamingAdHolder();
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            errorHandler(e);
        }
    }

    private void errorHandler(Exception e) {
        this.errorHandlerCallCount++;

        if (this.errorHandlerCallCount > 1) {
            return;
        }

        closeSockets();
    }

    public void closeSockets() {}

    protected void onPostExecute(Void result) {}

}
