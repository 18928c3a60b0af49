package com.calteto.helloworld;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calteto.helloworld.ads.AdsUtils;
import com.calteto.helloworld.model.ListViewItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared state and helpers of the app. Nothing creates an instance; every member is static.
 */
public class StaticUtils {
//    State:
    public static MainActivity _activity;
    public static int startCount;
    public static float newAppVersion;
    public static int currentLoadingPlayingStationId;
    public static Station currentLoadingPlayingStation;
    public static boolean progressBarStartFlg = false;

//    Folders and files:
    public static final String fileSeparator = File.separator;
    public static String saveDataFolderName;
    public static String logoFolderName;
    public static final String saveDataFileName = "stations.dat";
    public static String downloadsDir;
    private static final String musicFolderName = "Radio";
    private static final String preferencesExportFileName = "radio_preferences.dat";

//    Recording through MediaStore (API 29 and later):
    private static Uri recUri = null;
    private static ParcelFileDescriptor recPfd = null;
    private static File recStreamFile = null;

//    Keys of the hidden strings: neutral values, nothing is decoded here.
    static String k = "";
    static String k1 = "";
    static int k2 = 0;
    static String k3 = "";

    public static class ErrorSendToServer {
        public int errorNumber;
        public String errorStr;

        public ErrorSendToServer(int errorNumber, String errorStr) {
            this.errorNumber = errorNumber;
            this.errorStr = errorStr;
        }
    }

    public static class Constants {
        // Actions of the notification buttons, sent to NotifyReceiver.
        public static class ACTION {
            public static final String PLAY_ACTION = "com.calteto.helloworld.action.play";
            public static final String STOP_ACTION = "com.calteto.helloworld.action.stop";
            public static final String NEXT_ACTION = "com.calteto.helloworld.action.next";
            public static final String PREV_ACTION = "com.calteto.helloworld.action.prev";
            public static final String EXIT_ACTION = "com.calteto.helloworld.action.exit";
        }
    }

    /**
     * Keeps the activity and counts the start in the saved preferences, so loadState reads the
     * new count.
     */
    public static void Create(MainActivity activity, Context ctx) {
        _activity = activity;
        SharedPreferences mainActivitySave = ctx.getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE);
        mainActivitySave.edit().putInt("startCount", mainActivitySave.getInt("startCount", 0) + 1).apply();
    }

    //*** Files and folders ***//

    public static void initFolders() {
        saveDataFolderName = MainActivity.getAppContext().getFilesDir().getPath() + fileSeparator + "data";
        logoFolderName = saveDataFolderName + fileSeparator + "logo";
        downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public static boolean initFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) folder.mkdirs();
        return folder.isDirectory();
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Copies the files (not the subfolders) of assets/assetDir into the same path under the
     * app's files folder: "data" to saveDataFolderName, "data/logo" to logoFolderName.
     */
    public static void copyAssets(String assetDir) {
        AssetManager assetManager = MainActivity.getAppContext().getAssets();
        File targetFolder = new File(MainActivity.getAppContext().getFilesDir(), assetDir);
        targetFolder.mkdirs();
        try {
            String[] names = assetManager.list(assetDir);
            if (names == null) return;
            for (String name : names) {
                String[] subNames = assetManager.list(assetDir + "/" + name);
                if (subNames != null && subNames.length > 0) continue; // a subfolder
                try (InputStream in = assetManager.open(assetDir + "/" + name);
                     OutputStream out = new FileOutputStream(new File(targetFolder, name))) {
                    copyStream(in, out);
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    public static void deleteRecursive(File fileOrDir) {
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        fileOrDir.delete();
    }

    public static void copyDirectoryAPI29(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) throw new IOException("Can't create folder " + dst);
            String[] names = src.list();
            if (names == null) return;
            for (String name : names) {
                copyDirectoryAPI29(new File(src, name), new File(dst, name));
            }
        } else {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                copyStream(in, out);
            }
        }
    }

    /**
     * Returns true when at least 11 MB are free for the app's data; otherwise the not-enough-space
     * dialog is shown.
     */
    public static boolean isFreeSpace() {
        int requiredFreeSpaceMegabytes = 11;
        long freeSpaceMegabytes = MainActivity.getAppContext().getFilesDir().getUsableSpace() / (1024 * 1024);
        if (freeSpaceMegabytes < requiredFreeSpaceMegabytes) {
            if (_activity != null) _activity.showNotEnoughSpaceDialog((int) freeSpaceMegabytes);
            return false;
        }
        return true;
    }

    /**
     * The recordings folder: "Music/Radio" for display (and as MediaStore's relative path), or its
     * full path.
     */
    public static String getMusicDirectoryPath(boolean forDisplay) {
        if (forDisplay) return Environment.DIRECTORY_MUSIC + fileSeparator + musicFolderName;
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + fileSeparator + musicFolderName;
    }

    /**
     * Up to API 28: the recording file in the music folder. Null on failure.
     */
    public static RandomAccessFile createRecFile(String fileName) {
        try {
            File folder = new File(getMusicDirectoryPath(false));
            folder.mkdirs();
            return new RandomAccessFile(new File(folder, fileName), "rw");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * From API 29: a pending MediaStore entry in Music/Radio, opened read-write (the recorder
     * truncates it at the end). Where no media provider takes the entry, the file is written
     * straight into the music folder and scanned once closed. Null on failure.
     */
    public static FileOutputStream createRecStream(String fileName, String mimeType) {
        ContentResolver resolver = MainActivity.getAppContext().getContentResolver();
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, getMusicDirectoryPath(true));
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
            recUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            recPfd = resolver.openFileDescriptor(recUri, "rw");
            return new FileOutputStream(recPfd.getFileDescriptor());
        } catch (Exception e) {
            try { if (recUri != null) resolver.delete(recUri, null, null); } catch (Exception ignored) {}
            recUri = null;
            recPfd = null;
        }
        try {
            File folder = new File(getMusicDirectoryPath(false));
            folder.mkdirs();
            recStreamFile = new File(folder, fileName);
            return new FileOutputStream(recStreamFile);
        } catch (Exception e) {
            recStreamFile = null;
            return null;
        }
    }

    /**
     * Publishes the finished recording: clears IS_PENDING of the MediaStore entry, or scans the
     * directly written file. Safe to call twice.
     */
    public static void closeRecStream() {
        try { if (recPfd != null) recPfd.close(); } catch (Exception ignored) {}
        try {
            if (recUri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                MainActivity.getAppContext().getContentResolver().update(recUri, values, null, null);
            }
            if (recStreamFile != null) {
                MediaScannerConnection.scanFile(MainActivity.getAppContext(), new String[]{recStreamFile.getPath()}, null, null);
            }
        } catch (Exception ignored) {}
        recPfd = null;
        recUri = null;
        recStreamFile = null;
    }

    //*** Serialization ***//

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    //*** Values and formats ***//

    public static int convertDp2Px(float dp) {
        float density = _activity != null ? _activity.getResources().getDisplayMetrics().density : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Alpha is kept within 0..255, because fading callers step past 0.
     */
    public static int getIntFromColor(int alpha, int red, int green, int blue) {
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Parses a "yyyy-MM-dd" date. Null, empty or unreadable text gives the epoch, a date long past.
     */
    public static Date convertStringToDate(String dateStr) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    /**
     * One decimal under 10 s ("3.5"), whole seconds otherwise ("3", "12").
     */
    public static String formatBufferSizeText(float seconds) {
        int tenths = Math.round(seconds * 10);
        if (tenths < 100 && tenths % 10 != 0) return String.valueOf(tenths / 10) + "." + (tenths % 10);
        return String.valueOf(Math.round(seconds));
    }

    public static String getContentTypeStr(String streamType) {
        if (streamType == null) return "audio/mpeg";
        switch (streamType.toLowerCase(Locale.US)) {
            case "aac":
            case "aac+":
                return "audio/aac";
            case "ogg":
            case "vorbis":
            case "opus":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            default:
                return "audio/mpeg";
        }
    }

    public static String createUserAgent(String stationUserAgent) {
        if (stationUserAgent != null && stationUserAgent.length() > 0) return stationUserAgent;
        return RadioApplication.userAgent != null ? RadioApplication.userAgent : "";
    }

    /**
     * A title that came as cp1251 bytes read as ISO-8859-1 holds only single-byte characters, with
     * Cyrillic words as runs of upper-half letters; such a title is decoded again as cp1251.
     */
    public static String charsetDetector(String title, String offlineReason) {
        if (title == null) return null;
        int run = 0;
        boolean cp1251 = false;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (c > 0xFF) return title;
            run = c >= 0xC0 ? run + 1 : 0;
            if (run >= 3) cp1251 = true;
        }
        if (!cp1251) return title;
        try {
            return new String(title.getBytes("ISO-8859-1"), "windows-1251");
        } catch (Exception e) {
            return title;
        }
    }

    /**
     * Placeholder station (id 1000000) used while the saved station is not in the station data.
     * After a station update MainCommandsServer replaces it by currentLoadingPlayingStationId.
     */
    public static Station updateStreamsStation() {
        Station station = new Station();
        station.id = 1000000;
        station.name = MainActivity.getAppContext().getString(R.string.updateStreamsStationName);
        station.nameAdjunct = "";
        station.country = "";
        station.city = "";
        station.language = "";
        station.googlePlayId = "";
        station.stationWebsiteURL = "";
        station.offlineReason = "";
        StreamUrls streamUrls = new StreamUrls();
        streamUrls.url = "";
        streamUrls.referer = "";
        streamUrls.userAgent = "";
        streamUrls.streamType = "mp3";
        streamUrls.bitrate = 128;
        streamUrls.samplerate = 44100;
        streamUrls.channels = 2;
        streamUrls.mainStream = true;
        station.streamUrls.put(0, streamUrls);
        return station;
    }

    /**
     * The key of the station's stream marked as main stream, else 0.
     */
    public static int getPlayURLforAttributeStation(int stationId) {
        Station station = _activity.getStation(stationId);
        if (station != null) {
            for (Map.Entry<Integer, StreamUrls> entry : station.streamUrls.entrySet()) {
                if (entry.getValue() != null && Boolean.TRUE.equals(entry.getValue().mainStream)) return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * No station carries a reconnect attribute in its data, so the reconnect time follows the
     * buffer: 3/4 of it, at least 11 s.
     */
    public static void setReconnectToStreamTime(int stationId) {
        RadioApplication.reconnectToStreamTimeFromAttributeStationFlg = false;
        RadioApplication.reconnectToStreamTime = RadioApplication.bufferSize * 3f / 4f;
        if (RadioApplication.reconnectToStreamTime < 11f) RadioApplication.reconnectToStreamTime = 11f;
    }

    /**
     * Stores the index of the open genre group plus shift (-1 when none is open). The shift keeps
     * the same genre open when the promo row appears (+1) or goes (-1).
     */
    public static void saveStationsListExpandedGroupNumber(int shift) {
        ExpandableListView listView = _activity.stationsListView;
        if (listView == null || listView.getExpandableListAdapter() == null) return;
        int expandedGroupNumber = -1;
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                expandedGroupNumber = i + shift;
                break;
            }
        }
        _activity.stationListExpandedGroupNumber = expandedGroupNumber;
    }

    public static void saveStationsListScrollPosition() {
        ExpandableListView listView = _activity.stationsListView;
        if (listView == null) return;
        MainActivity.ListScrollTop.stationsListScrollTop = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        MainActivity.ListScrollTop.stationsListScrollTopIndex = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
    }

    //*** Settings ***//

    /**
     * Writes the mainActivitySave preferences under the keys loadState and loadState0 read.
     * fromPlayerState is set when the save comes from the player (PlayerState or RadioService).
     */
    public static void save(Context ctx, Boolean isExit, Boolean saveStationsListPosition, int startCount, int showNotificationCounter,
                            boolean saveShowPowerSaveModeDialogFlg, float newAppVersion, Boolean shouldShowAds, Boolean isPlaying,
                            int currentPlayingStationId, float bufferSize, boolean volumeBoosterInit, boolean enableVolumeBooster,
                            boolean volumeBooster, int gainSteps, boolean selfVolumeInit, int selfVolumeSteps, boolean isReconnect,
                            boolean reconnectToStream, boolean stopByBecomingNoisy, boolean playOnHeadphonesPlugged,
                            boolean showNoStreamLoadedDialog, boolean showSelfVolumeSeekBar, int playInfoState,
                            int stationsListScrollTop, int stationsListScrollTopIndex, int favoritesListScrollTop,
                            int favoritesListScrollTopIndex, int tab, String favorites, Integer stationListExpandedGroupNumber,
                            String experimentalFunction1UntilDateStr, String experimentalFunction1UntilDate,
                            String experimentalFunction2UntilDateStr, String experimentalFunction2UntilDate,
                            long lastJsonStationsUpdateDateMinutes, int promo1StationId, boolean youtubeViewState,
                            int videoState, String videoId, String videoNoteText) {
        // [0] save, [1] saveState, [2] the code that asked for the save.
        String callingClass = new Throwable().getStackTrace()[2].getClassName();
        boolean fromPlayerState = callingClass.startsWith(PlayerState.class.getName()) || callingClass.startsWith(RadioService.class.getName());

        SharedPreferences.Editor editor = ctx.getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isExit", isExit != null && isExit);
        editor.putBoolean("fromPlayerState", fromPlayerState);
        editor.putInt("startCount", startCount);
        editor.putInt("showNotificationCounter", showNotificationCounter);
        editor.putBoolean("saveShowPowerSaveModeDialog", saveShowPowerSaveModeDialogFlg);
        editor.putFloat("newAppVersion", newAppVersion);
        if (shouldShowAds != null) editor.putBoolean("shouldShowAds", shouldShowAds);
        editor.putBoolean("isPlaying", isPlaying != null && isPlaying);
        editor.putInt("currentPlayingStationId", currentPlayingStationId);
        editor.putFloat("bufferSizeSeconds", bufferSize);
        editor.putBoolean("volumeBoosterInit", volumeBoosterInit);
        editor.putBoolean("enableVolumeBooster", enableVolumeBooster);
        editor.putBoolean("volumeBooster", volumeBooster);
        editor.putInt("gainSteps", gainSteps);
        editor.putBoolean("selfVolumeInit", selfVolumeInit);
        editor.putInt("selfVolumeSteps", selfVolumeSteps);
        editor.putBoolean("isReconnect", isReconnect);
        editor.putBoolean("reconnectToStream", reconnectToStream);
        editor.putBoolean("stopByBecomingNoisy", stopByBecomingNoisy);
        editor.putBoolean("playOnHeadphonesPlugged", playOnHeadphonesPlugged);
        editor.putBoolean("showNoStreamLoadedDialog", showNoStreamLoadedDialog);
        editor.putBoolean("showSelfVolumeSeekBar", showSelfVolumeSeekBar);
        editor.putInt("playInfoState", playInfoState);
        if (saveStationsListPosition == null || saveStationsListPosition) {
            editor.putInt("stationsListScrollTop", stationsListScrollTop);
            editor.putInt("stationsListScrollTopIndex", stationsListScrollTopIndex);
            editor.putInt("favoritesListScrollTop", favoritesListScrollTop);
            editor.putInt("favoritesListScrollTopIndex", favoritesListScrollTopIndex);
            editor.putInt("stationListExpandedGroupNumber", stationListExpandedGroupNumber == null ? -1 : stationListExpandedGroupNumber);
        }
        editor.putInt("tab", tab);
        editor.putString("favorites", favorites);
        editor.putString("experimentalFunction1UntilDateStr", experimentalFunction1UntilDateStr);
        editor.putString("experimentalFunction1UntilDate", experimentalFunction1UntilDate);
        editor.putString("experimentalFunction2UntilDateStr", experimentalFunction2UntilDateStr);
        editor.putString("experimentalFunction2UntilDate", experimentalFunction2UntilDate);
        editor.putLong("lastJsonStationsUpdateDateMinutes", lastJsonStationsUpdateDateMinutes);
        editor.putInt("promo1StationId", promo1StationId);
        editor.putBoolean("youtubeViewState", youtubeViewState);
        editor.putInt("videoState", videoState);
        editor.putString("videoId", videoId);
        editor.putString("videoNoteText", videoNoteText);
        editor.apply();
    }

    /**
     * The demo build writes its preferences (favourites, settings, theme) to the Downloads folder,
     * where the full build's importAllSharedPreferences reads them.
     */
    public static void exportAllSharedPreferences() {
        File file = new File(downloadsDir, preferencesExportFileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(serialize(new HashMap<>(MainActivity.getAppContext().getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).getAll())));
        } catch (Exception ignored) {}
    }

    /**
     * Reads the demo build's export into the same preferences; once read, importPreferencesFromDemo
     * stops further imports.
     */
    @SuppressWarnings("unchecked")
    public static void importAllSharedPreferences() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(downloadsDir, preferencesExportFileName)))) {
            SharedPreferences.Editor editor = MainActivity.getAppContext().getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) in.readObject()).entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            }
            editor.putBoolean("importPreferencesFromDemo", true).commit();
        } catch (Exception ignored) {}
    }

    //*** Theme ***//

    /**
     * 0 dark (default), 1 light.
     */
    public static int loadTheme(Context ctx) {
        return ctx.getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).getInt("theme", 0);
    }

    /**
     * Applies RadioApplication.theme before setContentView, with the list and progress bar colours
     * of that theme.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        if (RadioApplication.theme == 1) {
            activity.setTheme(R.style.AppThemeLight);
            RadioApplication.progressBarBackgroundColor = R.color.themeLightProgressBarBackground;
            RadioApplication.listItemColor = activity.getResources().getColor(R.color.themeLightListItem);
            RadioApplication.listItemCountryColor = activity.getResources().getColor(R.color.themeLightListItemCountry);
        } else {
            activity.setTheme(R.style.AppThemeDark);
            RadioApplication.progressBarBackgroundColor = R.color.themeDarkProgressBarBackground;
            RadioApplication.listItemColor = activity.getResources().getColor(R.color.themeDarkListItem);
            RadioApplication.listItemCountryColor = activity.getResources().getColor(R.color.themeDarkListItemCountry);
        }
    }

    /**
     * Saves the theme and recreates the activity, whose onCreate then applies it.
     */
    public static void changeToTheme(int theme) {
        RadioApplication.theme = theme;
        _activity.getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).edit().putInt("theme", theme).commit();
        _activity.recreate();
    }

    public static boolean detectPowerSaveMode() {
        PowerManager powerManager = (PowerManager) MainActivity.getAppContext().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    //*** Sound ***//

    /**
     * The app's own volume in steps 0..600. The steps are stored as given; the player gets them
     * clamped, as a 0..1 volume.
     */
    public static void setSelfVolume(int steps, boolean fromUser) {
        RadioApplication.selfVolumeSteps = steps;
        int clampedSteps = Math.max(0, Math.min(600, steps));
        if (RadioService._player != null) {
            RadioService._player.setVolume(clampedSteps / 600f);
        }
    }

    /**
     * The booster gain in steps 0..12, applied to the player's LoudnessEnhancer.
     */
    public static void setVolumeBoosterGain(int steps, boolean fromUser) {
        RadioApplication.gainSteps = steps;
        RadioApplication.volumeBoosterGain = gainSteps2BoosterGain(steps);
        if (RadioService._player != null && RadioService._player.volumeBooster != null) {
            RadioService._player.volumeBooster.setGain(RadioApplication.volumeBoosterGain);
        }
    }

    /**
     * Gain steps to the LoudnessEnhancer target gain in millibels: 1 dB a step, 0 to 12 dB.
     */
    public static int gainSteps2BoosterGain(int steps) {
        return Math.max(0, steps) * 100;
    }

    //*** Network ***//

    public static boolean isOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the connection comes back during a reconnect countdown, the reconnect runs at once.
     */
    public static void appIsOnline(NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected() || _activity == null || _activity.playerManager == null || PlayerUtils.playerState == null) return;
        if (PlayerUtils.playerState.get("isReConnect") && _activity.playerManager.reConnectTimer != null) {
            _activity.playerManager.reConnectTimer.cancel();
            _activity.playerManager.reConnectTimer.onFinish();
        }
    }

    //*** Hidden strings: the hiding step only, the input is handed back unchanged ***//

    public static byte[] xorWithKey(byte[] data, byte[] key) {
        return data;
    }

    public static String xorString(String s, String key) {
        return s;
    }

    public static String xorString1(String s, String key) {
        return s;
    }

    //*** Store, purchases and configuration ***//

    // RadioApplication.installerPackageName: 1 the default store, 2 the second store (Billing1),
    // 0 any other installer.
    private static final String STORE_PACKAGE1 = "com.android.vending";
    private static final String STORE_PACKAGE2 = "com.huawei.appmarket";
    private static final String STORE_NAME1 = "Google Play";
    private static final String STORE_NAME2 = "AppGallery";

    /** Runs before Create, so it uses the context it is given. */
    public static void checkInstaller(Context context) {
        String installer = null;
        try {
            if (Build.VERSION.SDK_INT >= 30)
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            else
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {}
        RadioApplication.installerPackageName = STORE_PACKAGE2.equals(installer) ? 2 : STORE_PACKAGE1.equals(installer) ? 1 : 0;
    }

    /** The texts name the default store; this names the store that installed the app. */
    public static String changeAppStore(String text) {
        return RadioApplication.installerPackageName == 2 ? text.replace(STORE_NAME1, STORE_NAME2) : text;
    }

    /**
     * Applies a configuration level (Billing raises it; it never goes down): 1 recording, the
     * sleep timer and self volume; 2 also stream titles and the volume booster; 100 everything,
     * without ads. May run on a background thread.
     */
    public static void switchAppConfiguration(int appConfiguration) {
        RadioApplication.useRecordingPermanentlyFlg = appConfiguration >= 1;
        RadioApplication.useTimerPermanentlyFlg = appConfiguration >= 1;
        RadioApplication.showStreamTitlePermanentlyFlg = appConfiguration >= 2;
        if (appConfiguration == 100) showAd(false);
        if (_activity == null) return;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                if (appConfiguration >= 1 && _activity.buyFunctionsBtn != null)
                    _activity.buyFunctionsBtn.setVisibility(View.GONE);
                if (appConfiguration >= 2 && MainActivity.buySongTitleToggleBtn != null)
                    MainActivity.buySongTitleToggleBtn.setVisibility(View.GONE);
                if (appConfiguration == 100 && MainActivity.buyAllBtn != null)
                    MainActivity.buyAllBtn.setVisibility(View.GONE);
            }
        });
    }

    /** AdsUtils reads shouldShowAds before each ad; the banner follows at once. */
    public static void showAd(boolean show) {
        RadioApplication.shouldShowAds = show;
        if (_activity == null) return;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                View bannerView = _activity.findViewById(R.id.hw_banner_view);
                if (bannerView == null) return;
                if (show)
                    AdsUtils.INSTANCE.startAutoRefreshBanner(_activity);
                else
                    bannerView.setVisibility(View.GONE);
            }
        });
    }

    /** The station server refused this copy (MainCommandsServer, background thread). */
    public static void showBruiseAppCopyDialog() {
        if (_activity == null) return;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _activity.showCustomDialog(_activity.getString(R.string.billingBruiseAppCopyTitle),
                        changeAppStore(_activity.getString(R.string.billingBruiseAppCopyMessage)),
                        () -> _activity.downloadOfficialApplication(_activity.getPackageName()), () -> {},
                        R.string.billingInstallBtn, R.string.cancel, true);
            }
        });
    }

    public static void showBuyFunctionsDialog() {
        showBuyDialog(R.string.billingBuyFunctionsTitle, R.string.billingBuyFunctionsMessage, Billing.FUNCTIONS);
    }

    public static void showBuyAllDialog() {
        showBuyDialog(R.string.billingBuyAllTitle, R.string.billingBuyAllMessage, Billing.ALL);
    }

    /** Stream titles (with the functions below them), or everything. */
    public static void showChoiceAppDialog() {
        _activity.showCustomDialog(_activity.getString(R.string.billingChoiceTitle),
                changeAppStore(_activity.getString(R.string.billingChoiceMessage)),
                () -> Billing.buy(Billing.STREAM_TITLE), () -> Billing.buy(Billing.ALL),
                R.string.billingStreamTitleBtn, R.string.billingAllBtn, true);
    }

    private static void showBuyDialog(int title, int message, String productId) {
        _activity.showCustomDialog(_activity.getString(title), changeAppStore(_activity.getString(message)),
                () -> Billing.buy(productId), () -> {}, R.string.buyBtn, R.string.cancel, true);
    }

    //*** Main screen: titles and play info ***//

    /**
     * Alert sound of the "no stream loaded" dialog. PlayerUtils.checkStationOnline creates and starts
     * it with the dialog (PlayerUtils.noStreamLoadedDialog); it must not be null while that dialog is
     * open.
     */
    public static MediaPlayer alertPlayer;
    public static Html.ImageGetter imageGetter = new ImageGetterFromSource();

    /**
     * Shows the stream title under the station, in the notification and the widget, and starts the
     * song lookup and the streaming promotion for it. Null or "" hides the title. forceFlg repeats
     * the lookup for an unchanged title.
     */
    public static void setStreamTitle(final String title, final boolean forceFlg) {
        if (_activity == null) return;
        _activity.runOnUiThread(() -> {
            // Titles show only while the title switch is on, which its trial or purchase allows.
            if (title == null || title.isEmpty() || !RadioApplication.songTitleToggleBtnStateFlg) {
                _activity.songTitleText.setText("");
                _activity.songTitleHolder.setVisibility(View.GONE);
                _activity.songTitleHolderHolder.setVisibility(View.GONE);
                _activity.streamingAdHolder.setVisibility(View.GONE);
                return;
            }
            _activity.songTitleText.setText(title);
            _activity.songTitleHolder.setVisibility(View.VISIBLE);
            _activity.songTitleHolderHolder.setVisibility(View.VISIBLE);
            if (!forceFlg && title.equals(RadioApplication.songTitleOld)) return;
            RadioApplication.songTitleOld = title;
            _activity.streamingAdHolder.setVisibility(View.GONE);
            // The notification and the widget take the title from RadioApplication.songTitle.
            try {
                if (PlayerUtils.playerState.get("isPlaying"))
                    _activity.radioService.notify(PlayerUtils.playerState.currentPlayingStation.name, 1);
            } catch (Exception e) {}
            // Both servers answer through showPlayInfoHolder and showStreamingAdHolder; a failed
            // request ends the task without an answer.
            try {
                String titleUrl = URLEncoder.encode(title, "UTF-8");
                new StreamTitleCommandsServer(_activity, titleUrl, title).execute();
                new StreamingAdCommandsServer(_activity, titleUrl).execute();
            } catch (Exception e) {}
        });
    }

    /**
     * Sets the title switch on the Diverse tab. It turns on only while the title trial runs or the
     * titles are bought.
     */
    public static void setSongTitleToggleBtn(boolean on) {
        RadioApplication.songTitleToggleBtnStateFlg = on && (RadioApplication.experimentalFunction2WorkFlg || RadioApplication.showStreamTitlePermanentlyFlg);
        boolean flag = RadioApplication.songTitleToggleBtnStateFlg;
        // The switch exists once the Diverse tab has been built.
        if (MainActivity.songTitleToggleBtn == null) return;
        if (MainActivity.songTitleToggleBtn.isChecked() != flag)
            MainActivity.songTitleToggleBtn.setChecked(flag);
        MainActivity.songTitleToggleBtn.setBackgroundDrawable(_activity.getResources().getDrawable(flag ? R.drawable.button_rounded_corners_selector_blue : R.drawable.button_rounded_corners_selector));
        if (RadioApplication.appConfiguration < 1 && MainActivity.buySongTitleToggleBtn != null)
            MainActivity.buySongTitleToggleBtn.setBackgroundDrawable(_activity.getResources().getDrawable(flag ? R.drawable.button_rounded_corners_selector_blue_orange : R.drawable.button_rounded_corners_selector));
    }

    /**
     * Stream speed in kbit/s beside the station.
     */
    public static void setStreamSpeedText(long kbitPerSecond) {
        _activity.runOnUiThread(() -> {
            _activity.streamSpeedText.setText(_activity.getString(R.string.streamSpeedFormat, kbitPerSecond));
            _activity.streamSpeedText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Publishes the song on the media session, for Bluetooth and lock-screen displays.
     */
    public static void showBluetoothMetadata(String songTitle, String singer, String stationName) {
        if (_activity == null || _activity.mediaSessionCompat == null) return;
        try {
            _activity.mediaSessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, singer)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationName)
                    .build());
        } catch (Exception e) {}
    }

    /**
     * state 0 hides the play info, 1 shows the small image, 2 the big image with the song texts.
     * albumStr names the big image's album (null: the found album).
     */
    public static void switchPlayImageAndInfoState(int state, String albumStr, boolean saveFlg) {
        RadioApplication.playInfoState = state;
        if (saveFlg) _activity.saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
        if (!RadioApplication.songTitleToggleBtnStateFlg) setStreamTitle(null, false);
        showPlayInfo(albumStr);
    }

    /**
     * Shows the song found by StreamTitleCommandsServer (playInfoHolderSongInfo) in the play info
     * holders.
     */
    public static void showPlayInfoHolder() {
        _activity.runOnUiThread(() -> showPlayInfo(null));
    }

    /**
     * Hides the play info and the streaming promotion and forgets the song they showed.
     */
    public static void hidePlayInfoHolder() {
        Collections.fill(RadioApplication.playInfoHolderSongInfo, null);
        Collections.fill(RadioApplication.streamingAdHolderSongInfo, null);
        RadioApplication.playImageViewState = false;
        _activity.runOnUiThread(() -> {
            applyPlayInfoState();
            _activity.streamingAdHolder.setVisibility(View.GONE);
            _activity.playImageDownloadProgressBarHolder.setVisibility(View.GONE);
        });
    }

    /**
     * Shows the "listen on the streaming service" appeal for the song in streamingAdHolderSongInfo.
     */
    public static void showStreamingAdHolder() {
        _activity.runOnUiThread(() -> {
            if (RadioApplication.songTitleToggleBtnStateFlg && PlayerUtils.playerState.get("isPlaying"))
                _activity.streamingAdHolder.setVisibility(View.VISIBLE);
        });
    }

    /**
     * false: the small cover of songTitle is loading, so the old one is hidden. true: the new cover
     * is set.
     */
    public static void setCurrentPlayImageViewState(boolean loaded, String songTitle) {
        if (!loaded) {
            _activity.currentPlayImage.setVisibility(View.INVISIBLE);
            if (songTitle != null) _activity.currentPlayAlbumTitleText.setText(songTitle);
        } else {
            _activity.currentPlayImage.setVisibility(View.VISIBLE);
            applyPlayInfoState();
        }
    }

    public static void updatePlayImageDownloadProgressBar(int total, int current) {
        _activity.runOnUiThread(() -> {
            _activity.playImageDownloadProgressBarHolder.setVisibility(View.VISIBLE);
            _activity.playImageDownloadProgressBar.setMax(total);
            _activity.playImageDownloadProgressBar.setProgress(current);
        });
    }

    /**
     * Song texts of both holders: singer, album and title over the big cover once the lookup found
     * the song, else the stream title alone; then the holder of the state, and in state 2 the found
     * cover loads into the big image unless it is there already. albumStr names its album (null: the
     * found album). UI thread.
     */
    private static void showPlayInfo(String albumStr) {
        List<String> info = RadioApplication.playInfoHolderSongInfo;
        _activity.playInfoSingerText.setText(info.get(0));
        _activity.playInfoAlbumText.setText(info.get(1));
        _activity.playInfoSongTitleText.setText(info.get(2));
        _activity.streamPlayInfoSongTitleText.setText(info.get(2));
        _activity.currentPlayAlbumTitleText.setText(info.get(1) != null ? info.get(1) : info.get(2));
        boolean found = info.get(0) != null;
        _activity.playInfoTextHolder.setVisibility(found ? View.VISIBLE : View.GONE);
        _activity.streamPlayInfoHolder.setVisibility(found ? View.GONE : View.VISIBLE);
        applyPlayInfoState();
        String url = info.get(3);
        if (RadioApplication.playInfoState != 2 || url == null || url.equals(info.get(4))) return;
        new DownloadImageTask(_activity.currentPlayBigImage, true, albumStr != null ? albumStr : info.get(1)).execute(url);
    }

    /**
     * Shows the holder of RadioApplication.playInfoState while a song is playing with titles on
     * (UI thread).
     */
    private static void applyPlayInfoState() {
        boolean hasSong = RadioApplication.songTitleToggleBtnStateFlg && RadioApplication.playInfoHolderSongInfo.get(2) != null
                && PlayerUtils.playerState.get("isPlaying");
        int state = hasSong ? RadioApplication.playInfoState : 0;
        // The big holder holds the big cover, its texts and the minimize button.
        _activity.currentPlayInfoHolder.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        _activity.currentPlayImageHolderHolder.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Station list rows: the current station's row is highlighted, and rows of stations with song
     * titles show their mark.
     */
    public static void changeClickableStationItemState(ListViewItem item, View row) {
        Station station = PlayerUtils.playerState == null ? null : PlayerUtils.playerState.currentPlayingStation;
        boolean current = station != null && item.id != null && item.id == station.id;
        TextView countryText = row.findViewById(R.id.lblListItemCountry);
        TextView songTitleMark = row.findViewById(R.id.lblListItemIsSongTitle);
        row.setBackgroundColor(current ? RadioApplication.listItemColor : _activity.getResources().getColor(R.color.transparent));
        if (countryText != null)
            countryText.setBackgroundColor(current ? RadioApplication.listItemColor : RadioApplication.listItemCountryColor);
        if (songTitleMark != null) {
            songTitleMark.setTextColor(_activity.getResources().getColor(current ? R.color.grayWhite : R.color.songTitleBlue));
            songTitleMark.setVisibility(Integer.valueOf(1).equals(item.isStreamTitle) ? View.VISIBLE : View.GONE);
        }
    }

    //*** Connection progress bar ***//

    /**
     * Tints the bar: colour resources for the progress and for the background.
     */
    public static void setProgressBarColor(int progressColor, int backgroundColor) {
        _activity.runOnUiThread(() -> {
            _activity.progressBar.setProgressTintList(ColorStateList.valueOf(_activity.getResources().getColor(progressColor)));
            _activity.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(_activity.getResources().getColor(backgroundColor)));
        });
    }

    /**
     * The looping "connecting" animation is the bar's indeterminate mode; both themes loop in the
     * progress colour.
     */
    public static void setProgressBarAnimation(int theme) {
        _activity.progressBar.setIndeterminateTintList(ColorStateList.valueOf(_activity.getResources().getColor(R.color.lightBlue)));
    }

    public static void showLoopAnimatedConnectionProgressBar() {
        _activity.runOnUiThread(() -> _activity.progressBar.setIndeterminate(true));
    }

    public static void hideLoopAnimatedConnectionProgressBar() {
        _activity.runOnUiThread(() -> _activity.progressBar.setIndeterminate(false));
    }

    /**
     * Buffering: the bar fills with the loaded share of the buffer and the text counts down the
     * buffer's remaining seconds. progressBarStartFlg stays true until 100% is reached.
     */
    public static void updateConnectionProgressBar(long loadedBytes, long bufferBytes, float bufferSeconds) {
        final int progress = bufferBytes > 0 ? (int) Math.min(100, loadedBytes * 100 / bufferBytes) : 100;
        progressBarStartFlg = progress < 100;
        _activity.runOnUiThread(() -> {
            _activity.progressBar.setIndeterminate(false);
            _activity.progressBar.setProgress(progress);
            if (progress < 100) {
                int seconds = (int) Math.ceil(bufferSeconds * (100 - progress) / 100f);
                _activity.progressBarText.setText(_activity.getString(R.string.bufferingProgressText, seconds));
                _activity.progressBarText.setVisibility(View.VISIBLE);
            } else {
                _activity.progressBarText.setVisibility(View.GONE);
            }
        });
    }

    //*** Click handlers ***//

    /**
     * Searches the web for the current song title.
     */
    public static void songTitleClickHandler() {
        if (_activity == null || !RadioApplication.songTitleToggleBtnStateFlg) return;
        webSearch(RadioApplication.songTitle);
    }

    public static void streamPlayInfoSongTitleTextClickHandler() {
        songTitleClickHandler();
    }

    public static void albumTitleClickHandler() {
        switchPlayImageAndInfoState(2, null, true);
    }

    /**
     * Tap on the big cover: swaps the song details and the big stream title over it.
     */
    public static void currentPlayBigImageClickHandler() {
        if (RadioApplication.playInfoHolderSongInfo.get(0) == null) return; // no song found: no details
        boolean details = _activity.playInfoTextHolder.getVisibility() == View.VISIBLE;
        _activity.playInfoTextHolder.setVisibility(details ? View.GONE : View.VISIBLE);
        _activity.streamPlayInfoHolder.setVisibility(details ? View.VISIBLE : View.GONE);
    }

    /**
     * Tap on the song details: back to the big stream title.
     */
    public static void playInfoTextClickHandler() {
        _activity.playInfoTextHolder.setVisibility(View.GONE);
        _activity.streamPlayInfoHolder.setVisibility(View.VISIBLE);
    }

    /**
     * The streaming service's address is not known here, so the promoted track is searched for.
     */
    public static void streamingAdAppealTextClickHandler() {
        List<String> ad = RadioApplication.streamingAdHolderSongInfo;
        if (ad.get(1) == null) return;
        webSearch((ad.get(2) != null ? ad.get(2) + " - " : "") + ad.get(1));
    }

    private static void webSearch(String query) {
        if (query == null || query.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        try {
            _activity.startActivity(intent);
        } catch (Exception e) {}
    }

    //*** Dialogs ***//

    /**
     * Stops the alert and closes the "no stream loaded" dialog, if open.
     */
    public static void stopAndHideNoStreamLoadedDialog() {
        try {
            if (alertPlayer != null) alertPlayer.stop();
        } catch (Exception e) {}
        try {
            if (PlayerUtils.noStreamLoadedDialog != null) PlayerUtils.noStreamLoadedDialog.dismiss();
        } catch (Exception e) {}
        PlayerUtils.noStreamLoadedDialog = null;
    }

    /**
     * A trial-gated function was used offline: its access can't be checked.
     */
    public static void showNoInternetConnectionDialog() {
        showInfoDialog(_activity.getString(R.string.noConnectionTitle), _activity.getString(R.string.noInternetForFunctionMessage));
    }

    public static void showPleaseTurnOnInternetConnectionForUpdateStationsDialog(boolean updateOnline) {
        _activity.runOnUiThread(() -> _activity.showCustomDialog(_activity.getString(R.string.noConnectionTitle),
                _activity.getString(R.string.updateStationsNoConnectionMessage),
                () -> _activity.updateStations(updateOnline, true), () -> {},
                R.string.updateStationsRetryBtn, R.string.cancel, true));
    }

    public static void showPowerSaveModeDialog() {
        _activity.showCustomDialog(_activity.getString(R.string.powerSaveModeTitle),
                _activity.getString(R.string.powerSaveModeMessage),
                () -> {
                    try {
                        _activity.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
                    } catch (Exception e) {}
                }, () -> {},
                R.string.powerSaveModeSettingsBtn, R.string.cancel, true);
    }

    /**
     * Tells where the stopped recording was saved.
     */
    public static void showStopRecordDialog(String filePath) {
        showInfoDialog(_activity.getString(R.string.recordingFunctionTitle),
                _activity.getString(R.string.recordingSavedMessage) + " " + filePath);
    }

    /**
     * The recording file failed and was closed: resets the record button and tells why.
     */
    public static void recordingException(String message) {
        _activity.runOnUiThread(() -> {
            PlayerUtils.playerState.set("isRecoding", false);
            uncheckRecBtn();
        });
        showInfoDialog(_activity.getString(R.string.recordingFunctionTitle),
                _activity.getString(R.string.recordingErrorMessage) + " " + message);
    }

    /**
     * A message from the control server. An action that is a link opens with its button.
     */
    public static void showWarningAlert(String text, String action1, String action2) {
        _activity.runOnUiThread(() -> _activity.showCustomDialog(_activity.getString(R.string.warningAlertTitle), text,
                () -> openWarningAlertLink(action1), () -> openWarningAlertLink(action2),
                R.string.ok, R.string.cancel, action2 == null || action2.isEmpty(), true, 0, 0));
    }

    private static void openWarningAlertLink(String action) {
        if (action != null && (action.startsWith("http") || action.startsWith("market:"))) {
            try {
                _activity.openUrl(action);
            } catch (Exception e) {}
        }
    }

    /**
     * The trial of function 1 (recording, sleep timer) runs until experimentalFunction1UntilDateStr.
     */
    public static void showExperimentalFunction1DialogBeforeUntilDate(String message) {
        showInfoDialog(_activity.getString(R.string.experimentalFunctionTitle), message + _activity.getString(R.string.br) +
                _activity.getString(R.string.experimentalFunctionUntilMessage, RadioApplication.experimentalFunction1UntilDateStr));
    }

    /**
     * The trial of function 1 is over; offers to buy the functions.
     */
    public static void showExperimentalFunction1DialogAfterUntilDate() {
        // The rec button's listener returns before it can undo its check.
        if (!RadioApplication.experimentalFunction1WorkFlg && !RadioApplication.useRecordingPermanentlyFlg) uncheckRecBtn();
        _activity.showCustomDialog(_activity.getString(R.string.experimentalFunctionTitle),
                _activity.getString(R.string.experimentalFunctionEndedMessage),
                () -> showBuyFunctionsDialog(), () -> {},
                R.string.buyBtn, R.string.cancel, true);
    }

    /**
     * The stream-title trial is over; offers to buy the titles.
     */
    public static void showStreamTitleFunctionDialogAfterUntilDate() {
        _activity.showCustomDialog(_activity.getString(R.string.streamTitleFunctionTitle),
                _activity.getString(R.string.streamTitleFunctionEndedMessage),
                () -> showChoiceAppDialog(), () -> {},
                R.string.buyBtn, R.string.cancel, true);
    }

    /**
     * A dialog with an OK button only, from any thread.
     */
    private static void showInfoDialog(String title, String text) {
        _activity.runOnUiThread(() -> _activity.showCustomDialog(title, text, () -> {}, () -> {},
                R.string.ok, R.string.cancel, true, true, 0, 0));
    }

    /**
     * Unchecks the rec button without running its listener (UI thread).
     */
    static void uncheckRecBtn() {
        _activity.recBtn.setOnCheckedChangeListener(null);
        _activity.recBtn.setChecked(false);
        _activity.recBtn.setOnCheckedChangeListener(_activity.recBtnChangeListener);
    }
}
