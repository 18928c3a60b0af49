/*
 * Background task that POSTs a JSON body to the commands server and handles the reply. commandType
 * 0 synchronises the station catalogue and commandType 1 reports an error. The constructor calls
 * initMainCommandsServer, which builds the signed URL and picks the SaveData to update.
 * doInBackground then opens the stream through connectToStream and reads it with download
 * progress. For type 0, stationJsonParse merges genres, stations and logos into that SaveData,
 * writes it to disk, publishes it to RadioApplication and refreshes the visible tab. Every UI
 * change is posted with runOnUiThread. errorHandler acts fully only on its first call per task.
 */
package com.calteto.helloworld;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainCommandsServer extends AsyncTask<Object, Void, Void> {

    public static final String TAG = "** MainJson **";

    // These are passed to Task
    private static MainActivity _activity;
    private Integer commandType;
    /**
     * Needs at least six Integer entries, because initMainCommandsServer casts elements 0 to 5.
     */
    private ArrayList outputDigits;
    private StaticUtils.ErrorSendToServer errorSendToServer;

    // Configured in constructor
    private String mainJsonUrl;
    private String checkDigits;

    private long offset = 0;
    private URLConnection cn = null;
    private int port;
    private InetAddress address;

    // Responses
    private Integer errorHandlerCallCount = 0;
    /**
     * Both values stay 0 unless a type-0 reply carries the count and length headers. They size the
     * read buffer and scale the progress bars.
     */
    private Integer jsonStationsCount = 0; // Total number of stations in server response
    private Integer jsonStationsLength = 0; // Total length of server response

    // Cache saved on the local disk
    SaveData saveData = null;

    public MainCommandsServer(MainActivity activity, Integer commandType, ArrayList outputDigits, StaticUtils.ErrorSendToServer errorSendToServer) {
        this._activity = activity;
        this.commandType = commandType;
        this.outputDigits = outputDigits;
        this.errorSendToServer = errorSendToServer;
        initMainCommandsServer();
    }

    public void initMainCommandsServer() {

        // Takes element 1 of the array returned by nativeSign as checkDigits. The URL is the base
        // URL plus k1, then "/", then experimentalFunction1UntilDate, then "/?checkDigits=", the
        // digits, "&" and aboutApplication.
        checkDigits = (String) _activity.nativeSign(_activity.getApplicationContext(),
                (Integer)outputDigits.get(0),
                (Integer)outputDigits.get(1),
                (Integer)outputDigits.get(2),
                (Integer)outputDigits.get(3),
                (Integer)outputDigits.get(4),
                (Integer)outputDigits.get(5),
                new byte[0],
                false)[1];
        mainJsonUrl = RadioApplication.mainCommandsServerUrl + StaticUtils.k1 + "/" + RadioApplication.experimentalFunction1UntilDate + "/?checkDigits=" + checkDigits + "&" +
                RadioApplication.aboutApplication;

        // Update mode starts from an empty SaveData, so every station is rebuilt from the reply.
        if (RadioApplication.isUpdateSaveData) {
            saveData = new SaveData();
        } else {
            saveData = RadioApplication.saveData;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    protected InputStream connectToStream() {

        JSONObject jsonObjectRequest = new JSONObject();

        // Getting station objects ready in JSON format
        if(commandType == 0 && !RadioApplication.isUpdateSaveData) {
            try {
                if(saveData != null) {
                    for (Map.Entry<Integer, Station> entry : saveData.stations.entrySet()) {
                        Station station = entry.getValue();
                        JSONArray jsonStationObjectRequest = new JSONArray();
                        jsonStationObjectRequest.put(0, station.crc);
                        jsonStationObjectRequest.put(1, station.logoCrc);
                        jsonObjectRequest.put("s" + station.id, jsonStationObjectRequest);
                    }
                }
            } catch (Exception e) {

            }
        }

        // Type 1 sends {"data":{"errors":{aboutApplication, errorNumber, errorStr}}} built from
        // the ErrorSendToServer given to the constructor.
        if(commandType == 1) {
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            try{
                data.put("aboutApplication", RadioApplication.aboutApplication);
                data.put("errorNumber", errorSendToServer.errorNumber);
                data.put("errorStr", errorSendToServer.errorStr);
                jsonObject.put("errors", data);
                jsonObjectRequest.put("data", jsonObject);
            }
            catch(JSONException e){

            }
        }

        // Any other case, including type 0 in update mode, sends "{}".
        String json = jsonObjectRequest.toString();

        InputStream jsonStream = null;

        try {
            // Preparing the connection
            URL url = new URL(mainJsonUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Connecting and reading each time out after 15 seconds and then surface as exceptions
            // in errorHandler.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
            request.write(json);
            request.close();
            // Writing the body before asking for the response code is required, because the output
            // stream cannot be opened once the response has been read.
            int responseCode = connection.getResponseCode();

            // A non-200 status leaves jsonStream null, and doInBackground reports that case.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if(commandType == 0) {
                    // Missing headers make parseInt(null) throw NumberFormatException.
                    // errorHandler then shows the copy dialog when no cached data exists.
                    jsonStationsCount = Integer.parseInt(connection.getHeaderField("count"));
                    jsonStationsLength = Integer.parseInt(connection.getHeaderField("length"));
                }
                jsonStream = connection.getInputStream();
                if (jsonStream == null) errorHandler(new Exception("jsonStream == null"));
            }
        } catch (Exception e) {
            errorHandler(e);
        }

        return jsonStream;
    }

    @Override
    protected Void doInBackground(Object... voids) {

        // In update mode only the station sync runs, and other command types end at once.
        if (RadioApplication.isUpdateSaveData) {
            if(commandType != 0) return null;
        }

        InputStream jsonStream = connectToStream();

        // The progress holder appears only when the server reported at least one station.
        if(jsonStationsCount > 0 && commandType == 0) showUpdateStationsProgressBarHolder();

        if (jsonStream == null) {
            errorHandler(new Exception("jsonStream == null"));
            return null;
        }
        // Try-with-resources on the existing stream closes it however reading ends.
        try (jsonStream) {
            String result = new String();

            // Reading the response
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The buffer grows with the announced length: 512 bytes up to 16384, then 2048, 16384
            // above 65536 and 262144 above 524288. For example, a length of 100000 reads 16384
            // bytes at a time.
            int BUFFER_SIZE = jsonStationsLength > 16384 ? 2048 : 512;
            BUFFER_SIZE = jsonStationsLength > 65536 ? 16384 : BUFFER_SIZE;
            BUFFER_SIZE = jsonStationsLength > 524288 ? 256 * 1024 : BUFFER_SIZE;

            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            int counter = 0;
            int counterBytes = 0;
            while ((count = jsonStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                counter += count;
                // Update the progress bar roughly every percent of the response
                if((counter-counterBytes) >= (jsonStationsLength/100)) {
                    counterBytes = counter;
                    if (commandType == 0) makeUpdateStationsDownloadProgressBar(counter);
                }
            }
            // Pins the bar to the full length, because the last read may fall short of a step.
            if(commandType == 0) makeUpdateStationsDownloadProgressBar(jsonStationsLength);


            // The body is decoded only once it is complete, so a multibyte UTF-8 character split
            // across reads stays intact.
            result = out.toString("UTF-8");

            if(commandType == 0) stationJsonParse(result);
            if(commandType == 1) errorJsonParse(result);

        } catch (Exception e) {
            errorHandler(e);
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {

    }

    public void closeSockets() {

    }

    public void logFlags() {
    }

    private void stationJsonParse(String jsonStr){

        // If the body is not valid JSON, jsonObject stays null. The following getJSONArray call
        // then throws, and because errorHandler has already run once, that second error goes no
        // further than hiding the bars.
        JSONObject jsonObject = null;

        //************ parsing of json
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            errorHandler(e);
        }

        try {
            //fetching genres
            JSONArray genresRUArray = jsonObject.getJSONArray("genresRU");
            for (int i = 0; i < genresRUArray.length(); i++) {
                JSONObject obj = genresRUArray.getJSONObject(i);

                Genres1 genres = new Genres1();
                genres.id = obj.getInt("id");
                genres.name = obj.getString("name");
                if (saveData.genres.containsKey(genres.id)) {
                    saveData.genres.remove(genres.id);
                }
                saveData.genres.put(genres.id, genres);

                //fetching stations from specific genre
                if (!saveData.stationsAtGenres.genres.containsKey(genres.id)) {
                    saveData.stationsAtGenres.genres.put(genres.id, new ArrayList<Integer>());
                }
            }
        }catch (Exception e) {
            errorHandler(e);
        }

        try {
            //*** fetching stations objects
            JSONArray stationsJSONArray = jsonObject.getJSONArray("stations");

            // An empty station list only records the update time. Nothing is saved, published or
            // refreshed in that case.
            if(stationsJSONArray.length() == 0) {
                RadioApplication.lastJsonStationsUpdateDateMinutes = System.currentTimeMillis() / 1000 / 60;
                return;
            }

            Integer id = null;
            Integer crc = null;
            String info = null;

            Station station = null; // new station
            Station stationFromCache = null; // The local station has the same id with the new one

            // Each element is an array. Index 0 holds the id, 1 the station crc, 2 the station
            // details as a JSON string, 3 the logo crc and 4 the logo data given to saveLogo.
            for (int i = 0, size = stationsJSONArray.length(); i < size; i++) {

                // Extract a single station description as a JSONArray
                JSONArray objectInArray = stationsJSONArray.getJSONArray(i);

                // First item of the JSONArray is the station ID
                id = objectInArray.getInt(0);
                station = new Station();
                station.id = id;

                // optInt yields 0 for a missing or non-numeric entry, and 0 means that part is not
                // sent.
                crc = objectInArray.optInt(1);
                int logoCrc = objectInArray.optInt(3);

                if (saveData.stations.containsKey(station.id)) {
                    stationFromCache = saveData.stations.get(station.id);
                } else {
                    stationFromCache = null;
                }

                boolean genreChanged = false;
                // A nonzero crc rebuilds the station from its details. A zero crc reuses the
                // cached object. A station that is neither sent nor cached ends the whole loop, so
                // later entries are not processed and the file is still saved.
                if(crc != 0) {
                    // Compare genre of this station with the one in the cache
                    station.crc = crc;
                    info = objectInArray.optString(2, "");
                    JSONObject stationObject = new JSONObject(info);
                    station.name = stationObject.optString("name");
                    station.nameAdjunct = stationObject.optString("nameAdjunct");
                    station.country = stationObject.optString("country");
                    station.language = stationObject.optString("language");
                    station.genre = stationObject.optInt("genre");
                    if (stationFromCache != null && station.genre != stationFromCache.genre) {
                        genreChanged = true;
                    }
                    station.city = stationObject.optString("city");
                    station.stationWebsiteURL = stationObject.optString("stationWebsiteURL");
                    station.googlePlayId = stationObject.optString("googlePlayId");

                    station.isOffline = stationObject.optInt("isOffline");
                    station.offlineReason = stationObject.optString("offlineReason");
                    station.isStationDeleted = stationObject.optInt("isStationDeleted");

                    int isStreamTitle = 0;
                    String streamUrlsStr = stationObject.optString("streamUrls");
                    // streamUrls arrives as a JSON string and is parsed a second time. Each stream
                    // is stored under its position in that array.
                    JSONArray streamUrls = new JSONArray(streamUrlsStr);
                    for (int l=0; l < streamUrls.length(); l++){
                        StreamUrls streamUrlsO = new StreamUrls();
                        JSONObject streamUrlsJO = streamUrls.getJSONObject(l);

                        streamUrlsO.mainStream = streamUrlsJO.optBoolean("mainStream");
                        streamUrlsO.streamType = streamUrlsJO.optString("streamType");
                        streamUrlsO.bitrate = streamUrlsJO.optInt("bitrate");
                        streamUrlsO.samplerate = streamUrlsJO.optInt("samplerate");
                        streamUrlsO.channels = streamUrlsJO.optInt("channels");
                        streamUrlsO.isStreamTitle = streamUrlsJO.optBoolean("isStreamTitle");
                        // The station is marked as having stream titles when any stream sets
                        // isStreamTitle or offlineReason contains the literal "|+++01".
                        if(streamUrlsO.isStreamTitle || station.offlineReason.contains("|+++01")) isStreamTitle = 1;
                        streamUrlsO.userAgent = streamUrlsJO.optString("userAgent");
                        if(streamUrlsJO.has("referer")) {
                            streamUrlsO.referer = streamUrlsJO.optString("referer");
                        } else {
                            streamUrlsO.referer = "";
                        }
                        streamUrlsO.url = streamUrlsJO.optString("url");


                        station.streamUrls.put(l, streamUrlsO);
                    }
                    station.isStreamTitle = isStreamTitle;

                } else if (stationFromCache != null) {
                    // The cached object itself is reused, and genreChanged stays false.
                    station = stationFromCache;
                } else {
                    // station is not in the cache
                    break;
                }

                // A nonzero logo crc saves the new logo under the station id. Otherwise the cached
                // logo crc is kept, or 0 for a new station.
                if(logoCrc != 0) {

                    info = objectInArray.optString(4, "");
                    StationsFileManager.saveLogo(info, Integer.toString(id));

                    station.logoCrc = logoCrc;
                } else if (stationFromCache != null) {
                    station.logoCrc = stationFromCache.logoCrc;
                } else {
                    station.logoCrc = 0;
                }

                // removing station from old genre
                if(stationFromCache != null) {
                    if (genreChanged && saveData.stationsAtGenres.genres.containsKey(stationFromCache.genre)) {
                        if (saveData.stationsAtGenres.genres.get(stationFromCache.genre).contains(station.id)) {
                            // Integer.valueOf forces List.remove(Object). Passing the int directly
                            // would call remove(int) and remove by index.
                            saveData.stationsAtGenres.genres.get(stationFromCache.genre).remove(Integer.valueOf(station.id));
                        }
                    }
                }
                //adding station to new/old genre
                if (!saveData.stationsAtGenres.genres.get(station.genre).contains(station.id)) {
                    saveData.stationsAtGenres.genres.get(station.genre).add(station.id);
                }

                // new station
                if (saveData.stations.containsKey(id)) {
                    saveData.stations.remove(id);
                }
                saveData.stations.put(id, station);

                // Reports progress one-based, so the first station shows as 1 of the count.
                updateStationsParsingProgressBar(i+1, station.name);
            }

            new File(StaticUtils.saveDataFolderName);

            StationsFileManager.saveStationsObjectToFile(
                    saveData,
                    StaticUtils.saveDataFolderName + StaticUtils.fileSeparator + StaticUtils.saveDataFileName
            );

            hideUpdateStationsProgressBarHolder();

            RadioApplication.saveData = saveData;
            RadioApplication.lastJsonStationsUpdateDateMinutes = System.currentTimeMillis() / 1000 / 60;

            // The visible tab is rebuilt on the UI thread. Tab 0 resets the expanded group and
            // saves the scroll position first, and tab 1 reloads the favourites.
            if(!RadioApplication.isUpdateSaveData) {
                if(MainActivity.ListScrollTop.tab == 0) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StaticUtils.saveStationsListExpandedGroupNumber(0);
                            StaticUtils.saveStationsListScrollPosition();
                            _activity.initTabs.initStations();
                        }
                    });
                }
                if(MainActivity.ListScrollTop.tab == 1) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _activity.initTabs.initFavoritesTab(_activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        }
                    });
                }
            }

            try {
                // When the playing station has id 1000000, the player is stopped, and after one
                // second the station is looked up again and playback restarts. An exception here,
                // for example from having no current station, is ignored.
                if(PlayerUtils.playerState.currentPlayingStation.id == 1000000) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _activity.stopPlayer(_activity.getResources().getString(R.string.stop), true, true);
                            // Restart playback with the refreshed station data


                            CountDownTimer t = new CountDownTimer(1000, 200) {
                                public void onTick(long millisUntilFinished) { }
                                public void onFinish() {
                                    StaticUtils.currentLoadingPlayingStation = _activity.getStation(StaticUtils.currentLoadingPlayingStationId);
                                    PlayerUtils.playerState.currentPlayingStation = StaticUtils.currentLoadingPlayingStation;
                                    _activity.startPlayer();
                                }
                            };
                            t.start();
                        }
                    });
                }
            } catch (Exception e) {
            }

            // In update mode the saved file and logos are also copied to Downloads.
            if(RadioApplication.isUpdateSaveData) StationsFileManager.copyStationsObjectFileAndLogoToDownloads();
            return;
        } catch(Exception e){
            errorHandler(e);
        }
    }

    private void errorJsonParse(String jsonStr) {

    }

    // Actions in case of exceptions at any stage of the application
    // mising internet connection,
    // unavailable server, and other
    private void errorHandler(Exception e) {
        hideUpdateStationsProgressBarHolder();
        errorHandlerCallCount++;
        if (errorHandlerCallCount > 1) {
            return;
        }

        // Compares the exact class name, so subclasses of NumberFormatException do not match.
        if("java.lang.NumberFormatException".equals(e.getClass().getCanonicalName()) && RadioApplication.saveData == null){
            StaticUtils.showBruiseAppCopyDialog();
        }
        closeSockets();
    }

    //*** Progress Bars ***//
    public void showUpdateStationsProgressBarHolder() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.updateStationsDownloadProgressBar.setMax(jsonStationsLength);
                _activity.updateStationsDownloadProgressBar.setProgress(0);
                _activity.updateStationsParsingProgressBar.setMax(jsonStationsCount);
                _activity.updateStationsParsingProgressBar.setProgress(0);
                _activity.updateStationsProgressBarHolder.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The timer is created inside runOnUiThread because CountDownTimer needs a Looper thread. It
     * hides the holder four seconds later.
     */
    public void hideUpdateStationsProgressBarHolder() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CountDownTimer t = new CountDownTimer(4000, 500) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        _activity.updateStationsProgressBarHolder.setVisibility(View.INVISIBLE);
                    }
                };
                t.start();
            }
        });
    }

    public void makeUpdateStationsDownloadProgressBar(int counter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.updateStationsDownloadProgressBar.setProgress(counter);
                // Shows thousands of bytes with one decimal. The integer counter/100 is then
                // divided by 10F, so 123456 of 200000 displays "123.4/200.0".
                _activity.updateStationsDownloadText.setText(counter / 100 / 10F + "/"+jsonStationsLength/100 / 10F  + " " +_activity.getResources().getString(R.string.updateStationsDownloadText) );
            }
        });
    }

    /**
     * Also pins the download bar and text to the full length, because parsing only starts after
     * the download has finished. Counter 1 uses the singular text and any other count uses the
     * plural one.
     */
    public void updateStationsParsingProgressBar(int counter, String name) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.updateStationsDownloadProgressBar.setProgress(jsonStationsLength);
                _activity.updateStationsDownloadText.setText(jsonStationsLength/100 / 10F + "/"+jsonStationsLength/100 / 10F  + " " +_activity.getResources().getString(R.string.updateStationsDownloadText) );
                String stationString = null;
                if(counter == 1) {
                    stationString = _activity.getResources().getString(R.string.updateStationsParsingText1);
                } else {
                    stationString = _activity.getResources().getString(R.string.updateStationsParsingText2);
                }
                _activity.updateStationsParsingProgressBar.setProgress(counter);
                _activity.updateStationsParsingText.setText(counter + "/" + jsonStationsCount + " " + stationString+", "+name);
            }
        });

    }
}
