package com.calteto.helloworld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import radiostream.StreamServer;

/**
 * The start: runs the app under Robolectric, its host here (README: mvn test -Dtest=AppStart).
 * Starts the stream stand-in on its default port, launches the app and writes a picture of the
 * main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final StreamServer streamServer = new StreamServer();

    @Test
    public void start() throws Exception {
        streamServer.start(StreamServer.DEFAULT_PORT);
        MainActivity activity = new AppHost().launch();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stop() {
        streamServer.stop();
    }
}
