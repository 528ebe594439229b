package jaygoo.library.m3u8downloader;

import com.dorrobex.m3u8down.britezo.IControlServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jaygoo.library.m3u8downloader.bean.M3U8Task;
import jaygoo.library.m3u8downloader.server.M3U8HttpServer;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

/**
 * Small working replacement for the m3u8 downloader (served only by a registry these machines
 * can't reach). A download fetches the playlist over HTTP, then each segment, into
 * saveDir/MD5(url)/ on a worker thread, and last writes there a local playlist that names the
 * local segments. Segments already fetched are kept, so a download after a pause resumes.
 */
public class M3U8Downloader {

    private static final String LOCAL_PLAYLIST = "local.m3u8";
    private static final M3U8Downloader INSTANCE = new M3U8Downloader();

    private final Map<String, M3U8Task> running = new ConcurrentHashMap<>();
    private volatile OnM3U8DownloadListener listener = new OnM3U8DownloadListener() {
    };
    private M3U8HttpServer server;

    public static M3U8Downloader getInstance() {
        return INSTANCE;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    /** Starts or resumes the download of url; one already running goes on. */
    public synchronized void download(String url) {
        if (running.containsKey(url)) {
            return;
        }
        M3U8Task task = new M3U8Task(url);
        running.put(url, task);
        listener.onDownloadPending(task);
        File dir = new File(M3U8DownloaderConfig.getSaveDir(), task.getVideoId());
        new Thread(() -> run(task, dir), "m3u8-download").start();
    }

    /** The download stops before its next segment and raises onDownloadPause. */
    public void pause(String url) {
        running.remove(url);
    }

    public boolean checkM3U8IsExist(String url) {
        return new File(new File(M3U8DownloaderConfig.getSaveDir(), MD5Utils.encode(url)), LOCAL_PLAYLIST).isFile();
    }

    public String createLocalHttpUrl(String url) {
        return "http://127.0.0.1:" + M3U8HttpServer.DEFAULT_PORT + "/" + MD5Utils.encode(url) + "/" + LOCAL_PLAYLIST;
    }

    /** Serves the save folder on M3U8HttpServer.DEFAULT_PORT; "succ" when it runs, else the error text. */
    public synchronized void StartM3u8Server(IControlServer control) {
        if (server == null || !server.isAlive()) {
            M3U8HttpServer started = new M3U8HttpServer(M3U8HttpServer.DEFAULT_PORT, new File(M3U8DownloaderConfig.getSaveDir()));
            try {
                started.start();
            } catch (IOException e) {
                control.onSucc(String.valueOf(e.getMessage()));
                return;
            }
            server = started;
        }
        control.onSucc("succ");
    }

    public synchronized void StopM3u8Server() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void run(M3U8Task task, File dir) {
        try {
            task.setState(M3U8Task.PREPARE);
            listener.onDownloadPrepare(task);
            URL base = new URL(task.getUrl());
            String[] lines = new String(fetch(base), StandardCharsets.UTF_8).split("\r?\n");
            int total = 0;
            for (String line : lines) {
                total += isSegment(line) ? 1 : 0;
            }
            dir.mkdirs();
            StringBuilder playlist = new StringBuilder();
            int done = 0;
            long size = 0;
            for (String line : lines) {
                if (!isSegment(line)) {
                    playlist.append(line).append('\n');
                    continue;
                }
                if (running.get(task.getUrl()) != task) {
                    task.setState(M3U8Task.PAUSE);
                    listener.onDownloadPause(task);
                    return;
                }
                File segment = new File(dir, done + ".ts");
                if (!segment.isFile()) {
                    File part = new File(dir, done + ".ts.part");
                    Files.write(part.toPath(), fetch(new URL(base, line.trim())));
                    part.renameTo(segment);
                }
                size += segment.length();
                playlist.append(segment.getName()).append('\n');
                task.setProgress((float) ++done / total);
                task.setState(M3U8Task.DOWNLOADING);
                listener.onDownloadProgress(task);
            }
            Files.write(new File(dir, LOCAL_PLAYLIST).toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
            task.setTotalSize(size);
            task.setState(M3U8Task.SUCCESS);
            running.remove(task.getUrl(), task);
            listener.onDownloadSuccess(task);
        } catch (IOException e) {
            if (M3U8DownloaderConfig.isDebugMode()) {
                e.printStackTrace();
            }
            running.remove(task.getUrl(), task);
            task.setState(M3U8Task.ERROR);
            listener.onDownloadError(task, e);
        }
    }

    /** Lines that are neither blank nor a tag or comment name a segment. */
    private static boolean isSegment(String line) {
        return !line.trim().isEmpty() && !line.startsWith("#");
    }

    private static byte[] fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
