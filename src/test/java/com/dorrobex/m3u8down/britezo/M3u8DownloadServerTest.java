/*
 * Drives M3u8DownloadServer end to end as the script engine would: each jsmethod_ is called by
 * reflection with a UZModuleContext, whose replies queue collects the answers, while a local
 * HttpServer plays the remote media host. setUp builds three playlists: /v with three segments
 * (relative, nested relative and absolute), /w with one, and /bad pointing at a missing segment.
 * It also registers one event listener whose context receives every download event. The
 * /v/seg/1.ts handler blocks on a latch, so tests can watch a download mid-flight and release it
 * with gate.countDown().
 */
package com.dorrobex.m3u8down.britezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jaygoo.library.m3u8downloader.M3U8Downloader;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloadServerTest {

    /**
     * One buffer is reused as every segment's body. At 100 KiB each, the sizes and cache figures
     * below are easy to trace.
     */
    private static final byte[] SEGMENT = new byte[100 * 1024];

    /**
     * Holds every exchange seen by either handler, in arrival order. It is synchronized because
     * the server handles requests on pool threads while the test reads the list.
     */
    private final List<HttpExchange> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds back the /v/seg/1.ts response until counted down. With a count of one, the first
     * countDown releases it for the rest of the test, and later countDowns do nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private M3u8DownloadServer module;
    private UZModuleContext events;

    @Before
    public void setUp() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/v/0.ts", SEGMENT);
        files.put("/w/list.m3u8", "#EXTM3U\n#EXTINF:10,\n0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        files.put("/w/0.ts", SEGMENT);
        // This playlist has no #EXT-X-ENDLIST and names a segment missing from the map, so the
        // server answers 404 for none.ts.
        files.put("/bad/list.m3u8", "#EXTM3U\n#EXTINF:10,\nnone.ts\n".getBytes(StandardCharsets.UTF_8));
        server = TestMedia.serve(files, requests);
        // Added after serve() because the third entry is an absolute URL that needs the server's
        // port. The handler reads the map on each request, so this late entry is still served.
        files.put("/v/list.m3u8", ("#EXTM3U\n#EXTINF:10,\n0.ts\n#EXTINF:10,\nseg/1.ts\n#EXTINF:10,\n"
                + TestMedia.url(server, "/v/2.ts") + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/v/2.ts", SEGMENT);
        // This context is more specific than "/", so HttpServer routes this path here instead of
        // to the map handler. The exchange is still recorded, so request counts include it.
        server.createContext("/v/seg/1.ts", exchange -> {
            requests.add(exchange);
            try {
                // Waits at most 10 seconds, so a test that never counts down still gets the
                // segment, only late.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, SEGMENT.length);
            exchange.getResponseBody().write(SEGMENT);
            exchange.close();
        });
        module = new M3u8DownloadServer(new UZWebView(RuntimeEnvironment.getApplication()));
        // This listener context stays open: every later download event lands in its replies queue,
        // which event() drains.
        events = call("addEventListener", "{}");
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the latch, so no handler thread is left waiting
        // once the server stops.
        gate.countDown();
        // The downloader is a singleton shared by all tests, so its local server is stopped here
        // rather than left running for the next test.
        M3U8Downloader.getInstance().StopM3u8Server();
        server.stop(0);
    }

    /** Calls jsmethod_name as the engine does for script. */
    private UZModuleContext call(String name, String params) throws Exception {
        UZModuleContext context = new UZModuleContext(params);
        // Looks up the public jsmethod_<name>(UZModuleContext). A wrong name throws
        // NoSuchMethodException, and an exception thrown inside the method arrives wrapped in
        // InvocationTargetException.
        M3u8DownloadServer.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        return context;
    }

    private static JSONObject reply(UZModuleContext context) throws InterruptedException {
        // Waits up to 10 seconds because some replies come from worker threads. Null means none
        // came, and the test fails here.
        JSONObject reply = context.replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    private JSONObject event(String type) throws InterruptedException {
        // Drains events in order and discards those of other types, so an event that arrived
        // before the one asked for is lost. Tests must therefore ask in the order the events are
        // sent. The type is read from ret.evenType and the payload from ret.data.
        for (JSONObject reply; (reply = events.replies.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (reply.optJSONObject("ret").optString("evenType").equals(type)) {
                return reply.optJSONObject("ret").optJSONObject("data");
            }
        }
        // Reached only when 10 seconds pass with no reply at all. fail throws, so the return below
        // is never reached.
        fail("no " + type);
        return null;
    }

    private String url(String path) {
        return TestMedia.url(server, path);
    }

    /**
     * Starts a download, asserts the start reply's status, then waits for onDownloadSuccess on the
     * shared listener. It returns the remote URL, which the cache methods take as their key.
     */
    private String download(String path) throws Exception {
        assertTrue(reply(call("start", "{\"url\": \"" + url(path) + "\"}")).getJSONObject("ret").getBoolean("status"));
        event("onDownloadSuccess");
        return url(path);
    }

    /**
     * Asks the OS for an unused port by binding port 0, then closes the socket so the module can
     * bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 gives null, which is how a 404 is checked. A refused
        // connection still throws from getResponseCode, which the stop test relies on.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startServerRepliesAndStopServerStops() throws Exception {
        // Even with no active network, startServer is expected to reply with the loopback address.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int port = freePort();
        JSONObject ret = reply(call("startServer", "{\"port\": " + port + "}")).getJSONObject("ret");
        assertTrue(ret.getBoolean("status"));
        assertEquals("127.0.0.1", ret.getString("ip"));
        assertEquals(port, ret.getInt("port"));
        // An unknown path gets a status other than 200, which proves the server is listening.
        assertEquals(null, get("http://127.0.0.1:" + port + "/none"));
        assertTrue(reply(call("stopServer", "{}")).getJSONObject("ret").getBoolean("status"));
        // After stopServer, the port must refuse connections. Only ConnectException is caught, so
        // any other IOException still fails the test.
        try {
            get("http://127.0.0.1:" + port + "/none");
            fail("still serving");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aBusyPortRepliesTheError() throws Exception {
        // The port is held open for the whole call, so the module's bind fails, and it must answer
        // status false with a non-empty err.msg.
        try (ServerSocket busy = new ServerSocket(0)) {
            JSONObject reply = reply(call("startServer", "{\"port\": " + busy.getLocalPort() + "}"));
            assertFalse(reply.getJSONObject("ret").getBoolean("status"));
            assertFalse(reply.getJSONObject("err").getString("msg").isEmpty());
        }
    }

    @Test
    public void startDownloadsWithEventsAndRefusesAFinishedOne() throws Exception {
        JSONObject ret = reply(call("start", "{\"url\": \"" + url("/v/list.m3u8") + "\"}")).getJSONObject("ret");
        // The videoId is the MD5Utils encoding of the remote URL, the same value isDownloadFinish
        // later reports.
        assertEquals(MD5Utils.encode(url("/v/list.m3u8")), ret.getString("videoId"));
        assertEquals(url("/v/list.m3u8"), event("onDownloadPending").getString("url"));
        // Pending comes before prepare, and prepare carries state 1. The gate has not been
        // released yet at this point.
        assertEquals(1, event("onDownloadPrepare").getInt("state"));
        gate.countDown();
        // The first progress event after the release shows 1 of 3 segments done as "33.3 ",
        // trailing space included.
        JSONObject progress = event("onDownloadProgress");
        assertEquals(2, progress.getInt("state"));
        assertEquals("33.3 ", progress.getString("progress"));
        // Three 100 KiB segments give a total shown as 300.00KB.
        assertEquals("300.00KB", event("onDownloadSuccess").getString("totalSize"));
        // A second start of a finished URL is refused with this message instead of downloading
        // again.
        assertEquals("Already downloaded completion",
                reply(call("start", "{\"url\": \"" + url("/v/list.m3u8") + "\"}")).getJSONObject("err").getString("msg"));
        // Without a url, both start and pause answer with this err.msg.
        assertEquals("url is null", reply(call("start", "{}")).getJSONObject("err").getString("msg"));
        assertEquals("url is null", reply(call("pause", "{}")).getJSONObject("err").getString("msg"));
    }

    @Test
    public void aMissingSegmentEndsInError() throws Exception {
        call("start", "{\"url\": \"" + url("/bad/list.m3u8") + "\"}");
        // The HTTP 404 for the missing segment shows up in the errorMsg of onDownloadError.
        assertTrue(event("onDownloadError").getString("errorMsg").contains("404"));
    }

    @Test
    public void pauseThenResumeKeepsFinishedSegments() throws Exception {
        String url = url("/v/list.m3u8");
        call("start", "{\"url\": \"" + url + "\"}");
        // Waits for the first progress event, by which time seg/1.ts is still held at the gate.
        event("onDownloadProgress");
        assertTrue(reply(call("pause", "{\"url\": \"" + url + "\"}")).getJSONObject("ret").getBoolean("status"));
        // The held segment is released only after the pause, and onDownloadPause is then expected.
        gate.countDown();
        event("onDownloadPause");
        // Starting the same URL again resumes the download, which must finish without fetching
        // completed segments again.
        download("/v/list.m3u8");
        List<String> paths = new ArrayList<>();
        for (HttpExchange exchange : requests) {
            paths.add(exchange.getRequestURI().getPath());
        }
        // Each of the first two segments was requested exactly once across pause and resume. So
        // the finished 0.ts was kept, and seg/1.ts, released after the pause, was not fetched
        // again.
        assertEquals(1, Collections.frequency(paths, "/v/0.ts"));
        assertEquals(1, Collections.frequency(paths, "/v/seg/1.ts"));
        // Pausing a finished download answers with the same message as starting one.
        assertEquals("Already downloaded completion",
                reply(call("pause", "{\"url\": \"" + url + "\"}")).getJSONObject("err").getString("msg"));
    }

    @Test
    public void isDownloadFinishGivesTheLocalUrl() throws Exception {
        reply(call("startServer", "{\"port\": " + freePort() + "}"));
        String url = url("/w/list.m3u8");
        // Before the download, the status is false.
        assertFalse(reply(call("isDownloadFinish", "{\"url\": \"" + url + "\"}")).getJSONObject("ret").getBoolean("status"));
        download("/w/list.m3u8");
        JSONObject data = reply(call("isDownloadFinish", "{\"url\": \"" + url + "\"}")).getJSONObject("ret").getJSONObject("data");
        assertEquals(MD5Utils.encode(url), data.getString("videoId"));
        String localUrl = data.getString("localUrl");
        assertTrue(localUrl.startsWith("http://127.0.0.1:"));
        // The local playlist has the same four lines as the remote one, with the segment still
        // named 0.ts relative to it.
        String playlist = new String(get(localUrl), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("#EXTM3U", "#EXTINF:10,", "0.ts", "#EXT-X-ENDLIST"), Arrays.asList(playlist.split("\n")));
        // Resolving 0.ts against localUrl must return exactly the bytes of the segment.
        assertArrayEquals(SEGMENT, get(new URL(new URL(localUrl), "0.ts").toString()));
    }

    @Test
    public void cacheSizeAndClearCacheOfOneVideoOrAll() throws Exception {
        // Releases the gate up front so the /v download is not held for up to 10 seconds by
        // seg/1.ts.
        gate.countDown();
        String v = download("/v/list.m3u8");
        String w = download("/w/list.m3u8");
        // cacheSize is in MiB with two decimals: /v holds 300 KiB (0.29) and both videos together
        // hold 400 KiB (0.39).
        assertEquals("0.29", reply(call("getCacheSize", "{\"url\": \"" + v + "\"}")).getJSONObject("ret").getString("cacheSize"));
        assertEquals("0.39", reply(call("getCacheSize", "{}")).getJSONObject("ret").getString("cacheSize"));
        // Clearing one URL removes only that video: /v drops to 0.00 while /w keeps its 100 KiB,
        // shown as 0.10.
        reply(call("clearCache", "{\"url\": \"" + v + "\"}"));
        assertEquals("0.00", reply(call("getCacheSize", "{\"url\": \"" + v + "\"}")).getJSONObject("ret").getString("cacheSize"));
        assertEquals("0.10", reply(call("getCacheSize", "{\"url\": \"" + w + "\"}")).getJSONObject("ret").getString("cacheSize"));
        // Without a url, clearCache removes everything, so the total drops to 0.00.
        reply(call("clearCache", "{}"));
        assertEquals("0.00", reply(call("getCacheSize", "{}")).getJSONObject("ret").getString("cacheSize"));
    }
}
