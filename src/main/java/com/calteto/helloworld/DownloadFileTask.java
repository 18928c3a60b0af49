/*
 * Downloads a URL in the background into a caller-supplied DownloadFileSet, buffering all bytes in
 * its result stream. doInBackground opens the stream through initConnection and copies it in 16 KB
 * chunks. completedFlg is set only after end of stream is reached, so a failure leaves it false
 * and the same set is returned.
 */
package com.calteto.helloworld;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<String, Void, DownloadFileSet> {
    DownloadFileSet downloadFileSet;
    public static final String TAG = "** DownloadFile **";
    String fileURL;
    InputStream inStream = null;

    public DownloadFileTask(DownloadFileSet downloadFileSet) {
        this.downloadFileSet =  downloadFileSet;
    }

    protected DownloadFileSet doInBackground(String... urls) {
        fileURL = urls[0];
        initConnection();

        try {
            final int maxReadSize = 16 * 1024;
            final byte[] rawData = new byte[maxReadSize];
            int readSize;
            while(((readSize = inStream.read(rawData)) != -1)) {
                downloadFileSet.result.write(rawData, 0, readSize);
            }

            downloadFileSet.completedFlg = true;
            inStream.close();
        } catch (Exception e) {
            // Bytes copied before the failure stay in result, so only completedFlg tells a full
            // download from a partial one.
            try { inStream.close(); } catch (Exception ex) {}
            inStream = null;
        }

        return downloadFileSet;
    }


    /**
     * Uses 2 second connect and read timeouts. On failure inStream becomes null, so the read loop
     * throws and the download ends as incomplete; the return value is 0 in every case.
     */
    protected int initConnection() {
        URLConnection c = null;

        try {
            URL url = new URL(fileURL);
            c = url.openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            inStream = c.getInputStream();
        } catch (Exception ex) {
            inStream = null;
        }

        return 0;
    }


    protected void onPostExecute() {
        return;
    }
}
