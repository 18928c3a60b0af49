package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server tasks as the app runs them, against a local server that answers as theirs do (the
 * app's own servers are hidden and not reached here).
 */
public class NetworkTasksTest extends StartedApp {
    HttpServer server;

    @Before
    public void launchAndServe() throws IOException {
        launch();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        RadioApplication.mainCommandsServerUrl = "";
    }

    /** Answers each request under this path with the body, streamed (no content-length), after these header pairs. */
    String serve(String path, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            exchange.getRequestBody().readAllBytes();
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void coverSentWithoutLengthIsShown() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // As the song lookup loads the small cover.
        new DownloadImageTask(activity.currentPlayImage, false, "Album").execute(serve("/cover.png", png.toByteArray()));
        runUntil(() -> {
            Drawable cover = activity.currentPlayImage.getDrawable();
            return cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap().getWidth() == 3;
        });
    }

    @Test
    public void unchangedStationKeepsItsLogoChecksum() {
        RadioApplication.saveData.stations.get(1).logoCrc = 77;
        RadioApplication.lastJsonStationsUpdateDateMinutes = 0;
        // The station sync's answer: station 1 and its logo unchanged (crc 0, logoCrc 0).
        String json = "{\"genresRU\":[],\"stations\":[[1,0,\"\",0]]}";
        RadioApplication.mainCommandsServerUrl = serve("/main/", json.getBytes(), "count", "1", "length", "" + json.length());
        new MainCommandsServer(activity, 0, new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6)), null).execute("");
        runUntil(() -> RadioApplication.lastJsonStationsUpdateDateMinutes > 0);
        assertEquals(77, RadioApplication.saveData.stations.get(1).logoCrc);
    }
}
