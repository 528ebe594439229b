package jaygoo.library.m3u8downloader;

import android.content.Context;

/**
 * Replacement for the m3u8 downloader's settings (the downloader is served only by a registry
 * these machines can't reach): one save folder and debug flag for the whole process.
 */
public class M3U8DownloaderConfig {

    private static final M3U8DownloaderConfig CONFIG = new M3U8DownloaderConfig();
    private static volatile String saveDir;
    private static volatile boolean debugMode;

    public static M3U8DownloaderConfig build(Context context) {
        return CONFIG;
    }

    public M3U8DownloaderConfig setSaveDir(String dir) {
        saveDir = dir;
        return this;
    }

    /** In debug mode a failed download prints its stack trace. */
    public M3U8DownloaderConfig setDebugMode(boolean debug) {
        debugMode = debug;
        return this;
    }

    static String getSaveDir() {
        return saveDir;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}
