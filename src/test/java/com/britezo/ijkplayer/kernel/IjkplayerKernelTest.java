/*
 * Robolectric tests that drive IjkplayerKernel with generated WAV files from TestMedia, both on
 * disk and through a local HTTP server. Each kernel reports through a listener that appends
 * strings to the shared events list. idle advances the main looper's clock, which delivers the
 * player callbacks and moves playback positions. The tests cover event order, headers, options and
 * live mode, errors, a start before preparation, local caching, controls, volume scaling, aspect
 * modes, audio tracks and snapshots.
 */
package com.britezo.ijkplayer.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class IjkplayerKernelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every kernel built with newKernel, so tests that use two kernels see both kernels'
     * events in this one list.
     */
    private final List<String> events = new ArrayList<>();
    private IjkplayerKernel kernel;
    private String wav;

    @Before
    public void setUp() throws Exception {
        // A 2000 ms WAV; the positions and durations below are in ms against this length.
        wav = Files.write(folder.newFile("a.wav").toPath(), TestMedia.wav(2000)).toString();
        kernel = newKernel();
    }

    private IjkplayerKernel newKernel() {
        IjkplayerKernel kernel = new IjkplayerKernel(RuntimeEnvironment.getApplication());
        kernel.setCustomListener(new IjkKernelListener() {
            public void onPrepared() { events.add("prepared"); }
            public void onError(int what, int extra) { events.add("error " + what + " " + extra); }
            public void onCompletion() { events.add("completion"); }
            public void onRenderingView() { events.add("rendering"); }
            public void onBufferStart() { events.add("bufferStart"); }
            public void onBufferEnd() { events.add("bufferEnd"); }
            public void onSeekComplete() { events.add("seekComplete"); }
            public void onBufferingUpdate(int percent) { events.add("buffering " + percent); }
        });
        return kernel;
    }

    private static void idle(long millis) {
        // Positions move with this clock, so after a start, idle(400) gives position 400; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View renderView(IjkplayerKernel kernel) {
        // The kernel's first child is the view that holds the player, and its first child is the
        // render view.
        return ((ViewGroup) kernel.getChildAt(0)).getChildAt(0);
    }

    private static void layout(View view, int width, int height) {
        // Measures exactly and then lays out, as a parent would, so onMeasure sees the given size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void playsAFileWithItsEvents() {
        kernel.startVideo(wav, false, null);
        idle(0);
        // The pattern matches 0 to 99, so every buffering percentage except 100 is dropped before
        // the order is checked.
        events.removeIf(event -> event.matches("buffering [1-9]?[0-9]"));
        assertEquals(List.of("bufferStart", "buffering 100", "bufferEnd", "prepared", "rendering"), events);
        assertTrue(kernel.isPlaying());
        // A seek to 1000 in a 2000 ms file, so another 1000 ms of play reaches the end and fires
        // completion.
        kernel.seekTo(1000);
        idle(0);
        assertEquals("seekComplete", events.get(events.size() - 1));
        idle(1000);
        assertEquals("completion", events.get(events.size() - 1));
        assertTrue(kernel.isCompleted());
        assertFalse(kernel.isPlaying());
    }

    @Test
    public void headersReachTheServer() throws Exception {
        List<HttpExchange> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = TestMedia.serve(Map.of("/a.wav", TestMedia.wav(500)), requests);
        try {
            // The JSON header must appear on the HTTP request, and the 500 ms duration shows that
            // the load finished.
            kernel.setHeaders(new JSONObject("{\"X-Token\": \"abc\"}"));
            kernel.startVideo(TestMedia.url(server, "/a.wav"), false, null);
            idle(0);
            assertEquals("abc", requests.get(0).getRequestHeaders().getFirst("X-Token"));
            assertEquals(500, kernel.getDuration());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void optionsAreSetByCategoryAndLiveDropsBuffering() throws Exception {
        // seek-at-start under the player group is honoured, so the paused kernel sits at 600;
        // under the format group it is not, so the other kernel stays at 0; live mode also leaves
        // out bufferStart.
        kernel.setOptions(new JSONObject("{\"player\": {\"seek-at-start\": 600}}"));
        kernel.startVideo(wav, false, null);
        // A pause before preparation cancels the automatic start.
        kernel.pause();
        idle(0);
        assertEquals(600, kernel.getCurrentPosition());
        IjkplayerKernel other = newKernel();
        other.setOptions(new JSONObject("{\"format\": {\"seek-at-start\": 600}}"));
        other.setPlayerLive(true);
        events.clear();
        other.startVideo(wav, false, null);
        other.pause();
        idle(0);
        assertEquals(0, other.getCurrentPosition());
        assertTrue(events.contains("prepared"));
        assertFalse(events.contains("bufferStart"));
    }

    @Test
    public void aMissingSourceEndsInError() {
        // A file that does not exist ends with error 1 -1004 as the last event, and the kernel
        // then counts as completed.
        kernel.startVideo(new File(folder.getRoot(), "none.wav").getPath(), false, null);
        idle(0);
        assertEquals("error 1 -1004", events.get(events.size() - 1));
        assertTrue(kernel.isCompleted());
    }

    @Test
    public void startBeforePreparedPlaysUnlessPaused() {
        // Both kernels share one clock: the first plays for 500 ms, while the one paused before
        // preparation never starts.
        kernel.startVideo(wav, false, null);
        IjkplayerKernel paused = newKernel();
        paused.startVideo(wav, false, null);
        paused.pause();
        idle(500);
        assertTrue(kernel.isPlaying());
        assertEquals(500, kernel.getCurrentPosition());
        assertFalse(paused.isPlaying());
        assertEquals(0, paused.getCurrentPosition());
    }

    @Test
    public void localCacheIsWrittenThenRead() throws Exception {
        byte[] bytes = TestMedia.wav(700);
        HttpServer server = TestMedia.serve(Map.of("/a.wav", bytes), new ArrayList<>());
        String url = TestMedia.url(server, "/a.wav");
        File cache = folder.newFolder("cache");
        // With the cache on, the first load leaves exactly one file in the folder, holding the
        // served bytes; after the server stops, a new kernel still loads the same URL with its 700
        // ms duration.
        kernel.startVideo(url, true, cache.getPath());
        idle(0);
        server.stop(0);
        File[] files = cache.listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(bytes, Files.readAllBytes(files[0].toPath()));
        IjkplayerKernel again = newKernel();
        again.startVideo(url, true, cache.getPath());
        idle(0);
        assertEquals(700, again.getDuration());
    }

    @Test
    public void controlsAndReadings() {
        kernel.startVideo(wav, false, null);
        idle(400);
        assertEquals(2000, kernel.getDuration());
        assertEquals(400, kernel.getCurrentPosition());
        // At speed 2, 200 ms of clock moves the position by 400, from 400 to 800.
        kernel.setSpeed(2);
        idle(200);
        assertEquals(800, kernel.getCurrentPosition());
        assertEquals(2f, kernel.getSpeed(), 0f);
        kernel.pause();
        // While paused the position holds at 800.
        idle(300);
        assertEquals(800, kernel.getCurrentPosition());
        assertEquals(100, kernel.getPlayableDuration());
        assertTrue(kernel.getTcpSpeed() > 0);
        // The metadata bundle reports a sample_rate of 8000 for the generated WAV.
        assertEquals(8000, kernel.getMediaMetaInfo().getInt("sample_rate"));
        // Looping is on and speed is still 2, so 700 ms from 800 covers 1400 ms of media, which
        // gives 2200 and wraps to 200.
        kernel.setLooping(true);
        kernel.start();
        idle(700);
        assertTrue(kernel.isPlaying());
        assertEquals(200, kernel.getCurrentPosition());
        kernel.stopPlayback();
        assertFalse(kernel.isPlaying());
        // After stopPlayback the duration reads -1.
        assertEquals(-1, kernel.getDuration());
    }

    @Test
    public void volumeRunsFrom0To100() throws Exception {
        kernel.startVideo(wav, false, null);
        // Reads the inner view's player and its leftVolume field by reflection to see the scaled
        // value.
        Field playerField = kernel.getChildAt(0).getClass().getDeclaredField("mMediaPlayer");
        playerField.setAccessible(true);
        Object player = playerField.get(kernel.getChildAt(0));
        Field volume = player.getClass().getDeclaredField("leftVolume");
        volume.setAccessible(true);
        // 50 becomes 0.5, mute gives 0, and unmute restores 1.0 rather than the earlier 50.
        kernel.setVolume(50);
        assertEquals(0.5f, volume.getFloat(player), 0f);
        kernel.setMute(true);
        assertEquals(0f, volume.getFloat(player), 0f);
        kernel.setMute(false);
        assertEquals(1f, volume.getFloat(player), 0f);
    }

    @Test
    public void aspectRatioModesMeasureTheRenderView() {
        // Rows are mode, width and height on a 320x320 layout with no video: modes 5 and 6 fit
        // 16:9 and 4:3 (320 / 1.78 = 180 and 320 / 1.33 = 240), while modes 2 and 9 keep the full
        // square.
        int[][] expected = {{5, 320, 180}, {6, 320, 240}, {2, 320, 320}, {9, 320, 320}};
        for (int[] mode : expected) {
            kernel.setAspectRatio(mode[0]);
            layout(kernel, 320, 320);
            assertEquals(mode[1], renderView(kernel).getMeasuredWidth());
            assertEquals(mode[2], renderView(kernel).getMeasuredHeight());
        }
    }

    @Test
    public void audioTrackIsCountedAndSelected() {
        kernel.startVideo(wav, false, null);
        kernel.pause();
        idle(0);
        // The WAV has one audio track, and selecting it at 700 seeks there and fires seekComplete.
        assertEquals(1, kernel.getAudioTrack());
        kernel.setAudioTrack(1, 700);
        idle(0);
        assertEquals(700, kernel.getCurrentPosition());
        assertEquals("seekComplete", events.get(events.size() - 1));
    }

    @Test
    public void snapshotIsTheViewsSize() {
        // The kernel is laid out at 320x240, and the listener receives a bitmap of that size
        // before takeSnapshot returns.
        layout(kernel, 320, 240);
        Bitmap[] snapshot = new Bitmap[1];
        kernel.takeSnapshot(bitmap -> snapshot[0] = bitmap);
        assertEquals(320, snapshot[0].getWidth());
        assertEquals(240, snapshot[0].getHeight());
    }
}
