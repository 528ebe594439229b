package jaygoo.library.m3u8downloader.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Replacement for the m3u8 downloader's local HTTP server (the downloader is served only by a
 * registry these machines can't reach): serves the files below the save folder with NanoHTTPD.
 */
public class M3U8HttpServer extends NanoHTTPD {

    public static int DEFAULT_PORT = 8686;

    private final File root;

    public M3U8HttpServer(int port, File root) {
        super(port);
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(root, session.getUri());
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            String mime = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t";
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
