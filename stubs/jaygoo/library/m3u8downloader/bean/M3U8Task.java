package jaygoo.library.m3u8downloader.bean;

import java.util.Locale;

import jaygoo.library.m3u8downloader.utils.MD5Utils;

/**
 * Replacement for the m3u8 downloader's task (the downloader is served only by a registry these
 * machines can't reach): one download of a playlist and its state.
 */
public class M3U8Task {

    public static final int PENDING = 0;
    public static final int PREPARE = 1;
    public static final int DOWNLOADING = 2;
    public static final int SUCCESS = 3;
    public static final int ERROR = 4;
    public static final int PAUSE = 5;

    private final String url;
    private volatile int state = PENDING;
    private volatile float progress;
    private volatile long totalSize;

    public M3U8Task(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return MD5Utils.encode(url);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The share of segments done, from 0 to 1. */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getFormatTotalSize() {
        if (totalSize < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", totalSize / 1024.0);
        }
        return String.format(Locale.US, "%.2fMB", totalSize / 1024.0 / 1024.0);
    }
}
