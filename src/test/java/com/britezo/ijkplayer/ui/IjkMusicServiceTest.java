/*
 * Robolectric tests of IjkMusicService built with index 3, a default PlayConfig and a two-entry
 * list: a 2000 ms WAV and a missing file. The IControlPLayer records each callback as text
 * together with the index, so the expected strings show both the event and the index the service
 * passes on. idle advances the main looper clock, which drives preparation and playback.
 */
package com.britezo.ijkplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
public class IjkMusicServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> calls = new ArrayList<>();
    private final IControlPLayer control = new IControlPLayer() {
        public void clickPauseBtn(int index) { calls.add("pause " + index); }
        public void clickPlayBtn(int index) { calls.add("play " + index); }
        public void onPrepared(int index) { calls.add("prepared " + index); }
        public void playerCompletion(int index) { calls.add("completion " + index); }
        public void bufferingStart(int index) { calls.add("bufferingStart " + index); }
        public void bufferingEnd(int index) { calls.add("bufferingEnd " + index); }
        public void playerErrorEnd(int index, int what) { calls.add("error " + index + " " + what); }
    };
    private IjkMusicService service;
    private JSONArray list;

    @Before
    public void setUp() throws Exception {
        String wav = Files.write(folder.newFile("a.wav").toPath(), TestMedia.wav(2000)).toString();
        String missing = new File(folder.getRoot(), "none.wav").getPath();
        // Entry 0 plays and entry 1 fails, so the outcome shows which index was loaded.
        list = new JSONArray().put(new JSONObject().put("url", wav)).put(new JSONObject().put("url", missing));
        // 3 is the index echoed in every callback.
        service = new IjkMusicService(3, new PlayConfig(), RuntimeEnvironment.getApplication());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playUrlOutOfRangePlaysEntry0AndAutoPlays() {
        // Index 5 is outside the two-entry list, so entry 0 plays.
        service.playUrl("", list, 5, control);
        idle(0);
        assertEquals(List.of("bufferingStart 3", "bufferingEnd 3", "prepared 3"), calls);
        // The play callback has arrived by 300 ms, and the position counts all 800 ms since
        // preparation.
        idle(300);
        assertEquals("play 3", calls.get(calls.size() - 1));
        assertEquals(2000, service.getDuration());
        idle(500);
        assertEquals(500 + 300, service.getCurrentPosition());
    }

    @Test
    public void autoPlayOffPauses() {
        // With auto play off, loading ends in a pause callback and the position stays at 0.
        service.setAutoPlay(false);
        service.initVideoView("", list, 0, control);
        idle(1000);
        assertEquals("pause 3", calls.get(calls.size() - 1));
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void pendingPositionIsSoughtOnce() {
        // The pending 1000 is sought after the load, and the later pause and start do not seek to
        // it again.
        service.setProcess(1000);
        service.playUrl("", list, 0, control);
        idle(300);
        assertEquals(1000, service.getCurrentPosition());
        service.pause();
        service.start();
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void controls() {
        // A speed set before loading still applies after the load.
        service.setSpeed(2);
        service.playUrl("", list, 0, control);
        idle(300);
        service.seekTo(700);
        assertEquals(700, service.getCurrentPosition());
        // 70000 is past the 2000 ms length and -5 is below 0, and both land on 0.
        service.seekTo(70000);
        assertEquals(0, service.getCurrentPosition());
        service.seekTo(-5);
        assertEquals(0, service.getCurrentPosition());
        // At speed 2, 100 ms of clock moves the position from 0 to 200.
        idle(100);
        assertEquals(200, service.getCurrentPosition());
        service.playUrl("", list, 0, control);
        assertEquals(2f, service.getCurrentSpeed(), 0f);
        // onDestroy makes the duration read 0 but keeps the speed at 2.
        service.onDestroy();
        assertEquals(0, service.getDuration());
        assertEquals(2f, service.getCurrentSpeed(), 0f);
    }

    @Test
    public void eventsReachTheControllerWithTheIndex() {
        service.setLoop(false);
        service.playUrl("", list, 0, control);
        // With loop off, 300 ms of startup plus the 2000 ms length reaches completion.
        idle(300 + 2000);
        assertEquals("completion 3", calls.get(calls.size() - 1));
        // Entry 1 is the missing file, so it reports an error with what 1.
        service.playUrl("", list, 1, control);
        idle(0);
        assertEquals("error 3 1", calls.get(calls.size() - 1));
    }

    @Test
    public void audioTrackIsRefusedWithOneTrack() {
        service.playUrl("", list, 0, control);
        idle(300);
        assertEquals(1, service.getAudioTrack());
        // With one audio track the switch is refused, while playback still reached the play
        // callback.
        assertFalse(service.setAudioTrack(1, 0));
        assertTrue(calls.contains("play 3"));
    }
}
