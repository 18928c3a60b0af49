/*
 * Saves and loads station logos and the serialized station data, and prepares and copies their
 * folders. The static activity set by Create() is used by both station-object methods, for
 * nativeSign and for sending load errors to the control server, so Create() must run before them.
 * Saving serializes SaveData and passes the bytes through nativeSign with true. Loading passes the
 * file bytes through nativeSign with false and then deserializes, so the two must stay paired.
 */
package com.calteto.helloworld;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StationsFileManager {
    public static final String TAG = "** StationsManager **";
    public static MainActivity _activity;

    public static void Create(MainActivity _activity) {
        StationsFileManager._activity = _activity;
    }

    private static final String base64prefix = "data:image/jpeg;base64,";

    public static void saveLogo(String base64, String fileName) {
        // Only data-URL strings with this exact JPEG prefix are handled; anything else returns
        // without writing, and any existing logo file stays.
        if (base64.indexOf(base64prefix) < 0)
            return;

        // replace removes every occurrence of the prefix, not only the leading one.
        base64 = base64.replace(base64prefix, "");

        File file = new File(StaticUtils.logoFolderName, fileName + ".jpg");

        // The old file is deleted first, so if decoding or writing fails the station is left with
        // no logo file rather than the previous one.
        if (file.exists()) {
            file.delete();
        }
        // Decoding errors from Base64.decode are unchecked, so they escape this method; only
        // IOException is swallowed.
        try {
            byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                fos.write(data);
            }
        } catch (IOException e) {
        }
    }
    public static Bitmap loadLogo(String fileName) {

        Bitmap loadLogo = null;
        // ARGB_8888 asks for full 32-bit color; decodeFile gives null when the file is missing or
        // not decodable, and the method returns that null.
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            loadLogo = BitmapFactory.decodeFile(StaticUtils.logoFolderName + StaticUtils.fileSeparator + fileName + ".jpg", bmOptions);

        } catch (Exception e) {
        }
        return loadLogo;
    }
    public static boolean saveStationsObjectToFile(SaveData saveData, String fileName) {
        boolean isOK = true;

        File file = new File(fileName);

        // Append mode is used below, but deleting the file here means each save starts from an
        // empty file.
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream fout = new FileOutputStream(new File(fileName), true)) {
            byte[] signData = StaticUtils.serialize(saveData);
            // Element 4 of the array nativeSign returns holds the bytes that are written; the
            // loader takes element 4 of its own call the same way.
            byte[] signedSignData = (byte[]) _activity.nativeSign(_activity, 0, 0, 0, 0, 0, 0, signData, true)[4];
            fout.write(signedSignData);

        } catch (IOException e) {
            // Only IOException turns the result false; unchecked exceptions from serializing or
            // nativeSign propagate to the caller.
            isOK = false;
        }

        return isOK;
    }
    public static SaveData loadStationsObjectFromFile(String fileName, int loadSaveDataCallSource, boolean loadSaveDataFromAssets) {

        SaveData saveData = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            // The buffer is sized to the whole file length reported by the channel, and a single
            // read fills it.
            byte[] b = new byte[(int) (fis.getChannel().size())];
            fis.read(b);

            byte[] signData = (byte[]) _activity.nativeSign(_activity, 0, 0, 0, 0, 0, 0, b, false)[4];
            saveData = (SaveData) StaticUtils.deserialize(signData);

        } catch (IOException e) {
            String message = "Can't load stations object, error: " + e + ", fileName: " + fileName + "is saveData == null: " + (saveData == null) + ", loadSaveDataCallSource: " + loadSaveDataCallSource;
            _activity.sendToControlCommandsServer(
                    1,
                    new StaticUtils.ErrorSendToServer(90, message));
        } catch (ClassNotFoundException e) {
            String message = "Can't load stations object, error: " + e + ", fileName: " + fileName + "is saveData == null: " + (saveData == null) + ", loadSaveDataCallSource: " + loadSaveDataCallSource;
            _activity.sendToControlCommandsServer(
                    1,
                    new StaticUtils.ErrorSendToServer(91, message));
        } catch (NullPointerException e) {
            String message = "Can't load stations object, error: " + e + ", fileName: " + fileName + "is saveData == null: " + (saveData == null) + ", loadSaveDataCallSource: " + loadSaveDataCallSource;
            _activity.sendToControlCommandsServer(
                    1,
                    new StaticUtils.ErrorSendToServer(92, message));
        } catch (Exception e) {
            String message = "Can't load stations object, error: " + e + ", fileName: " + fileName + "is saveData == null: " + (saveData == null) + ", loadSaveDataCallSource: " + loadSaveDataCallSource;
            _activity.sendToControlCommandsServer(
                    1,
                    new StaticUtils.ErrorSendToServer(93, message));
        }

        // Closing outside the try covers both the success and the failure paths, and errors on
        // close are ignored.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }

        // null whenever reading, nativeSign or deserializing failed; otherwise the deserialized
        // object.
        return saveData;
    }

    public static boolean createStationFilesAndFolders() {

        boolean isOK = StaticUtils.initFolder(StaticUtils.saveDataFolderName);

        // the logo folder is only created when the save data folder is ready
        return isOK && StaticUtils.initFolder(StaticUtils.logoFolderName);
    }

    public static boolean copyStationsObjectFileAndLogoToDownloads() {

        String saveDataFolder = StaticUtils.saveDataFolderName + StaticUtils.fileSeparator;
        // The target is a "radio" subfolder of the downloads directory.
        String downloadFolder = StaticUtils.downloadsDir + StaticUtils.fileSeparator + "radio" + StaticUtils.fileSeparator;

        File saveDataFolderFile = new File(saveDataFolder);
        File downloadFolderFile = new File(downloadFolder);

        // clear folder
        try {
            // Failures while clearing the old copy are ignored, and the copy below still runs.
            StaticUtils.deleteRecursive(downloadFolderFile);
        }
        catch (Exception exception) {
        }

        try {
            StaticUtils.copyDirectoryAPI29(saveDataFolderFile, downloadFolderFile);
        }
        catch (IOException exception) {
        }

        // true is returned whether or not the delete and the copy succeeded.
        return true;
    }

}
