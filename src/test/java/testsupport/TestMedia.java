/*
 * Test inputs made in memory: a silent WAV built with javax.sound, and a loopback HTTP server that
 * answers from a map of path to bytes and adds each request to the caller's list. The url helper
 * rebuilds the address from the server's bound port, so callers never need to know the port in
 * advance.
 */
package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Inputs for the tests: a WAV made here, and files served over HTTP on 127.0.0.1. */
public final class TestMedia {

    /** A WAV of silence: 8 kHz, 16-bit mono, millis long. */
    public static byte[] wav(int millis) throws IOException {
        // At 8000 Hz there are 8 frames per millisecond, and each 16-bit mono frame takes 2 bytes.
        // So 500 ms gives 4000 frames in 8000 zero bytes, plus the WAV header.
        int frames = 8 * millis;
        // The two flags make the samples signed and little-endian.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Serves files by path on a free port of 127.0.0.1 (404 for others), adding each request. */
    public static HttpServer serve(Map<String, byte[]> files, List<HttpExchange> requests) throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached thread pool means a handler that blocks, such as one held on a latch, does not
        // stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.add(exchange);
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that the response has no body, so a 404 sends none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
