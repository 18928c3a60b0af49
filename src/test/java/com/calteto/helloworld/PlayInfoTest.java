package com.calteto.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import billing.StoreBilling;

/**
 * From the app's start with titles bought: the connection progress bar, the small and big play
 * info holders, their click handlers and the outlined big title.
 */
public class PlayInfoTest extends StartedApp {

    @Before
    public void launchWithTitlesBought() {
        StoreBilling.paid = true; // titles bought (test code only); the start reads the owned products
        launch();
    }

    /** Plays station 1 until its ICY title shows, and lets that title's (failing) song lookup end. */
    private void playUntilTitle() {
        play();
        runUntil(() -> activity.songTitleText.getText().toString().startsWith("test_fm - Song "));
        host.run(300);
    }

    private boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private String webSearch() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        return intent.getStringExtra(SearchManager.QUERY);
    }

    @Test
    public void connectionBarLoopsWhileConnectingThenFillsWithTheBuffer() {
        RadioApplication.bufferSize = 6f; // the buffer setting: twice what the server's first burst holds
        activity.playBtn.performClick();
        assertTrue(activity.progressBar.isIndeterminate());
        List<String> filling = new ArrayList<>();
        for (int t = 0; t < 15000 && !playing(); t += 50) {
            host.run(50);
            int progress = activity.progressBar.getProgress();
            if (!activity.progressBar.isIndeterminate() && progress > 0 && progress < 100 && shown(activity.progressBarText))
                filling.add(activity.progressBarText.getText().toString());
        }
        assertFalse(filling.isEmpty());
        assertTrue(filling.get(0), filling.get(0).matches("Буферизация: [1-6] с"));
        host.run(500);
        assertTrue(playing());
        assertFalse(activity.progressBar.isIndeterminate());
        assertEquals(100, activity.progressBar.getProgress());
        assertFalse(shown(activity.progressBarText));
    }

    @Test
    public void imageHoldersSwitchOnTheirButtonsAndTheBigTitleIsOutlined() {
        playUntilTitle();
        // The big holder opens with the title (state 2 from the start); the lookup found no song.
        assertTrue(shown(activity.currentPlayInfoHolder));
        assertFalse(shown(activity.currentPlayImageHolderHolder));
        assertTrue(shown(activity.streamPlayInfoHolder));
        assertTrue(activity.streamPlayInfoSongTitleText.getText().toString().startsWith("test_fm - Song "));
        assertOutlined(activity.streamPlayInfoSongTitleText);

        View[] toBig = {activity.currentPlayImageHolderMaximizeBtn, activity.currentPlayImage, activity.currentPlayAlbumTitleText};
        for (View button : toBig) {
            activity.currentPlayInfoHolderMinimizeBtn.performClick();
            assertFalse(shown(activity.currentPlayInfoHolder));
            assertTrue(shown(activity.currentPlayImageHolderHolder));
            assertEquals(1, saved.getInt("playInfoState", 0));
            button.performClick();
            assertTrue(shown(activity.currentPlayInfoHolder));
            assertFalse(shown(activity.currentPlayImageHolderHolder));
        }
        activity.stopBtn.performClick();
        host.run(300);
        assertFalse(shown(activity.currentPlayInfoHolder));
    }

    /** Drawn into a bitmap, each text row starts (from the left) in the outline's colour before the white fill. */
    private void assertOutlined(View title) {
        Bitmap bitmap = Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888);
        title.draw(new Canvas(bitmap));
        int rows = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int first = -1, fill = -1;
            for (int x = 0; x < bitmap.getWidth() && fill < 0; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (first < 0 && Color.alpha(pixel) > 50) first = x;
                if (pixel == Color.WHITE) fill = x;
            }
            if (fill < 0) continue;
            rows++;
            int edge = bitmap.getPixel(first, y);
            assertTrue(y + ": " + Integer.toHexString(edge), first < fill && Color.red(edge) < 128);
        }
        assertTrue(rows > 5);
    }

    @Test
    public void clickHandlersDoWhatTheirViewsShow() {
        playUntilTitle();
        String title = RadioApplication.songTitle;
        // The titles search the web for the song.
        activity.songTitleText.performClick();
        assertEquals(title, webSearch());
        activity.streamPlayInfoSongTitleText.performClick();
        assertEquals(title, webSearch());

        // The lookup found no song (hidden server): the big cover keeps its title.
        activity.currentPlayBigImage.performClick();
        assertTrue(shown(activity.streamPlayInfoHolder));
        assertFalse(shown(activity.playInfoTextHolder));

        // The song lookup's answer, as StreamTitleCommandsServer hands it on in state 2.
        List<String> song = RadioApplication.playInfoHolderSongInfo;
        song.set(0, "Singer");
        song.set(1, "Album");
        song.set(2, "Song");
        StaticUtils.showPlayInfoHolder();
        assertTrue(shown(activity.playInfoTextHolder));
        assertFalse(shown(activity.streamPlayInfoHolder));
        assertEquals("Singer", activity.playInfoSingerText.getText().toString());
        // The big cover swaps the song details and the big title; the details lead back to the title.
        activity.currentPlayBigImage.performClick();
        assertFalse(shown(activity.playInfoTextHolder));
        assertTrue(shown(activity.streamPlayInfoHolder));
        activity.currentPlayBigImage.performClick();
        assertTrue(shown(activity.playInfoTextHolder));
        activity.playInfoTextHolder.performClick();
        assertFalse(shown(activity.playInfoTextHolder));
        assertTrue(shown(activity.streamPlayInfoHolder));

        // The streaming promotion's answer, as StreamingAdCommandsServer hands it on.
        List<String> track = RadioApplication.streamingAdHolderSongInfo;
        track.set(0, "42");
        track.set(1, "Song");
        track.set(2, "Singer");
        StaticUtils.showStreamingAdHolder();
        assertTrue(shown(activity.streamingAdHolder));
        activity.streamingAdAppealText.performClick();
        assertEquals("Singer - Song", webSearch());
    }
}
