/*
 * Runs as a background task that fetches a JSON control file from a URL built in the constructor,
 * parses it, and pushes the results into static fields of RadioApplication and StaticUtils and
 * onto the activity. doInBackground calls connectToStream, reads the whole body into one string
 * and hands it to jsonParse. jsonParse reads the info, application and warningAlert sections and
 * queues UI work through runOnUiThread. Unless commandType is 100, it then asks the activity to
 * contact the main commands server with the collected check digits. Failures in connecting and
 * parsing funnel into errorHandler, which counts its calls so that only the first one goes on to
 * closeSockets.
 */
package com.calteto.helloworld;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlCommandsServer extends AsyncTask<Object, Void, Void> {
    private long offset = 0;
    public static final String TAG = "** ControlJson **";


    private URLConnection connection = null;
    private InetAddress address;
    private int port;
    private Integer commandType;
    private StaticUtils.ErrorSendToServer errorSendToServer;
    /**
     * Counts errorHandler calls for this task. A failed connection reaches errorHandler twice,
     * once in connectToStream and once in doInBackground, and only the first call goes further.
     */
    private Integer errorHandlerCallCount;
    /**
     * Holds seven Integer slots, all 0 at start. jsonParse fills indices 0 to 5 from checkDigits,
     * and index 6 keeps its 0 when the list is passed to sendToMainCommandsServer.
     */
    private ArrayList outputDigits;
    private String controlJsonUrl;
    /**
     * Static, so it is shared by every instance, and each new task replaces it with its own
     * activity.
     */
    private static MainActivity _activity;
    
    
    /**
     * Builds controlJsonUrl by XOR-decoding a Base64 constant, using the bytes of
     * String.valueOf(StaticUtils.k2) as the key, then appending StaticUtils.k, "/?" and
     * RadioApplication.aboutApplication as the query.
     */
    public ControlCommandsServer(MainActivity activity, Integer commandType, StaticUtils.ErrorSendToServer errorSendToServer) {
        byte [] k = Base64.decode("WUVFQkcOHh5CW1lEXVRDU1BdXh9eXFhdX1QLAQEDBgMe", Base64.DEFAULT);
        String controlFileUrl = new String(StaticUtils.xorWithKey(k, String.valueOf(StaticUtils.k2).getBytes()));
        Integer initialValue = 0;
        this.errorHandlerCallCount = 0;
        this.outputDigits = new ArrayList();
        // i runs from 0 through 6 inclusive, giving seven entries.
        for (int i=0; i<=6; i++){
            this.outputDigits.add(initialValue);
        }

        this._activity = activity;
        this.commandType = commandType;
        this.errorSendToServer = errorSendToServer;

        this.controlJsonUrl  = controlFileUrl + StaticUtils.k+"/?"+RadioApplication.aboutApplication;
    }

    /**
     * Opens the connection with 15 second connect and read timeouts and returns its stream. After
     * an IOException it reports to errorHandler and returns null; the connection itself is kept in
     * a field.
     */
    protected InputStream connectToStream() {
        InputStream jsonStream = null;

        try {
            URL jsonURL = new URL(this.controlJsonUrl);
            connection = jsonURL.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            jsonStream = connection.getInputStream();

            if (jsonStream == null) {
                errorHandler(new Exception("ControlCommandsServer, jsonStream == null"));
            }
        } catch (IOException e) {
            errorHandler(e);
        }

        return jsonStream;
    }

    @Override
    protected Void doInBackground(Object... params)  {
        // exception here cause no internet connection !
        InputStream jsonStream = connectToStream();

        // Reached on any connection failure. errorHandler runs again here, so the count passes 1
        // and this second call returns early.
        if (jsonStream == null) {
            errorHandler(new Exception("ControlCommandsServer, jsonStream == null"));
            return null;
        }


        // Try-with-resources on the existing stream closes it after reading, whether parsing
        // succeeds or throws; any exception from reading or from jsonParse goes to errorHandler.
        try (jsonStream) {
            String jsonAsString = new String();
            BufferedReader br = new BufferedReader(new InputStreamReader(jsonStream));
            String inputLine;

            // readLine drops line breaks, so lines are joined directly; whitespace between JSON
            // tokens is optional.
            while ((inputLine = br.readLine()) != null) {
                jsonAsString += inputLine;
            }

            jsonParse(jsonAsString);

        } catch (Exception e) {
            errorHandler(e);
        }

        return null;
    }


    /**
     * Locals keep their null or 0 defaults when a section cannot be read. A JSON syntax error
     * leaves jObjectAll null and skips the info, application and alert blocks. A missing object
     * fetched with getJSONObject ends only its own block early. The later steps then run with
     * whatever was gathered.
     */
    private void jsonParse(String jsonAsString) {
        String textField=null, action1=null, action2=null,
                experimentalFunction1UntilDate=null, experimentalFunction1UntilDateStr=null,
                experimentalFunction2UntilDate=null, experimentalFunction2UntilDateStr=null,
                checkString=null;
        float currentAppVersionJson=0, majorAppVersionJson=0;

        JSONObject jObjectAll=null;
        try {
            jObjectAll = new JSONObject(jsonAsString);
        } catch (JSONException e) {
            errorHandler(e);
        }

        JSONObject jObjectData;
        if (jObjectAll != null) {
            try {
                jObjectData = jObjectAll.getJSONObject("info");
                String currentAppVersionStr = jObjectData.optString("currentAppVersion");
                String majorAppVersionStr = jObjectData.optString("majorAppVersion");
                // Versions are compared as floats, so "1.10" parses as 1.1 and ranks below "1.9".
                currentAppVersionJson = Float.parseFloat(currentAppVersionStr);
                majorAppVersionJson = Float.parseFloat(majorAppVersionStr);

                JSONObject applicationConfig =  jObjectAll.getJSONObject("application");
                JSONObject jObjectTextFields =  applicationConfig.getJSONObject("textFields");

                experimentalFunction1UntilDate = jObjectTextFields.optString("experimentalFunction1UntilDate");
                experimentalFunction1UntilDateStr = jObjectTextFields.optString("experimentalFunction1UntilDateString");

                experimentalFunction2UntilDate = jObjectTextFields.optString("experimentalFunction2UntilDate");
                experimentalFunction2UntilDateStr = jObjectTextFields.optString("experimentalFunction2UntilDateString");

                checkString = jObjectTextFields.optString("checkString");
                String checkDigits = jObjectTextFields.optString("checkDigits");

                // Splits on a literal pipe: "7|2|0|5|1|8" fills indices 0 to 5 with 7, 2, 0, 5, 1,
                // 8. Any parts after the sixth are ignored.
                String [] checkDigitsParsed = checkDigits.split("\\|");
                outputDigits.set(0, Integer.parseInt(checkDigitsParsed[0]));
                outputDigits.set(1, Integer.parseInt(checkDigitsParsed[1]));
                outputDigits.set(2, Integer.parseInt(checkDigitsParsed[2]));
                outputDigits.set(3, Integer.parseInt(checkDigitsParsed[3]));
                outputDigits.set(4, Integer.parseInt(checkDigitsParsed[4]));
                outputDigits.set(5, Integer.parseInt(checkDigitsParsed[5]));

                // promo station, promoting is active now
                boolean promo1WasEnabled = false;
                // A positive stored id means promo 1 was on before this parse; the comparison
                // below uses it to detect a change.
                if (RadioApplication.promo1StationId > 0) {
                    promo1WasEnabled = true;
                }

                // promo 1
                JSONObject jObjectPromo1 =  applicationConfig.getJSONObject("promo1");
                boolean enablePromo1Flg = jObjectPromo1.optBoolean("enabled");
                String tempPromoStationIdStr = jObjectPromo1.optString("id");
                int promo1StationId = Integer.parseInt(tempPromoStationIdStr);
                // A disabled promo stores -1, so the next parse reads it as off.
                RadioApplication.promo1StationId = (enablePromo1Flg) ? promo1StationId : -1;


                // promo state changed while the stations tab is shown: expand/collapse the station groups
                 final boolean enablePromo1OldFlg = promo1WasEnabled;
                 if (promo1WasEnabled != enablePromo1Flg) {
                    if (MainActivity.ListScrollTop.tab == 0) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // try reinit tabs is scrool position OK
                                try {
                                            // This runs only when the state flipped, so tabNumber
                                            // ends as 1 when the promo turned on and -1 when it
                                            // turned off, never 0. It is saved together with the
                                            // scroll position before initStations rebuilds the
                                            // list.
                                            int tabNumber = 0;
                                            if (!enablePromo1OldFlg && enablePromo1Flg) {
                                                tabNumber = 1;
                                            } else {
                                                if (enablePromo1OldFlg && !enablePromo1Flg) {
                                                    tabNumber = -1;
                                                }
                                            }

                                            StaticUtils.saveStationsListExpandedGroupNumber (tabNumber);
                                            StaticUtils.saveStationsListScrollPosition();
                                            _activity.initTabs.initStations();
                                } catch (Exception e) {}
                            }
                        });
                    }
                }

                // load video parameters
                //
                JSONObject jObjectVideo =  applicationConfig.getJSONObject("video");
                RadioApplication.videoState = jObjectVideo.optInt("visibility");
                String newVideoId = jObjectVideo.optString("id");
                // A new video id sets youtubeViewStateFlg; the flag is not cleared here when the
                // id is unchanged.
                if (!newVideoId.contentEquals(RadioApplication.videoId)) {
                    RadioApplication.youtubeViewStateFlg = true;
                }

                RadioApplication.videoId = newVideoId;
                RadioApplication.videoNoteText = jObjectVideo.optString("note");

            } catch (JSONException e) {
                errorHandler(e);
            }
        }


        // check alert file
        try {
            if (jObjectAll != null) {
                JSONObject jObjectAlert = jObjectAll.getJSONObject("warningAlert");
                textField = jObjectAlert.optString("textField");
                action1 = jObjectAlert.optString("action1");
                action2 = jObjectAlert.optString("action2");
            }
        } catch (JSONException e) {
            errorHandler(e);
        }

        // Both JSON versions stay 0 when info could not be read, so with a non-negative installed
        // version neither update branch fires. Example: installed 2.3 with currentAppVersion 2.4
        // shows the update dialog, and a majorAppVersion of 2.4 also reveals the bottom update
        // button.
        if (RadioApplication.currentAppVersion < currentAppVersionJson){
            StaticUtils.newAppVersion = currentAppVersionJson;
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    _activity.showPleaseUpdateDialog();
                }
            });
        }

        if (RadioApplication.currentAppVersion < majorAppVersionJson){
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    // View changes have to run on the main thread, hence runOnUiThread. The
                    // visibility is also stored in RadioApplication, and ads are switched off
                    // through showAd(false).
                    _activity.updateApplicationBottomBtn.setVisibility(View.VISIBLE);
                    RadioApplication.updateApplicationBtnVisibility = View.VISIBLE;
                    StaticUtils.showAd(false);
                }
            });
        }

        // These four are written even after a parse failure, in which case they become null,
        // before initExperimentalFunctionUntilDate(true) is called.
        RadioApplication.experimentalFunction1UntilDate = experimentalFunction1UntilDate;
        RadioApplication.experimentalFunction1UntilDateStr = experimentalFunction1UntilDateStr;
        RadioApplication.experimentalFunction2UntilDate = experimentalFunction2UntilDate;
        RadioApplication.experimentalFunction2UntilDateStr = experimentalFunction2UntilDateStr;

        _activity.initExperimentalFunctionUntilDate(true);

        StaticUtils.switchAppConfiguration(RadioApplication.appConfiguration);

        // show alert
        if ( (textField != null) && (textField.length() > 1) ) {
            // A text of length 0 or 1 shows no alert. action1 and action2 may be null when the
            // warningAlert section was missing.
            StaticUtils.showWarningAlert(textField, action1, action2);
        }

        // parse Main Url
        byte [] k = Base64.decode(checkString, Base64.DEFAULT);
        try {
            // checkString is Base64-decoded, read as UTF-8 and XORed with the string form of
            // StaticUtils.k2 to give mainCommandsServerUrl. This happens before the commandType
            // 100 return, so that command type still updates the URL.
            RadioApplication.mainCommandsServerUrl = StaticUtils.xorString(new String(k, "UTF-8"), String.valueOf(StaticUtils.k2));
        } catch (UnsupportedEncodingException e) {}

        // command type 100 stops here, without contacting the main commands server
        if (this.commandType == 100) {
            return;
        }

        // jsonParse runs in a background thread, sendToMainCommandsServer must run in main tread
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // commandType and errorSendToServer come unchanged from the constructor;
                // outputDigits carries the values set above.
                _activity.sendToMainCommandsServer(commandType, outputDigits, errorSendToServer);
            }
        });
    }


   /**
    * Only the first call reaches closeSockets. The exception is neither logged nor rethrown, so
    * each caller continues on its own failure path.
    */
   private void errorHandler(Exception e) {
        errorHandlerCallCount++;
        if (errorHandlerCallCount > 1) {
            return;
        }

       closeSockets();
        return;
    }

    public void logFlags() {
        return;
    }

    protected void onPreExecute() {
        return;
    }

    protected void onPostExecute(Void unused) {
        return;
    }


    public void closeSockets() {
        return;
    }

}
