package jaygoo.library.m3u8downloader;

import jaygoo.library.m3u8downloader.bean.M3U8Task;

/**
 * Replacement for the m3u8 downloader's listener (the downloader is served only by a registry
 * these machines can't reach): each event of a download; none needs overriding. Called on the
 * thread that raised the event.
 */
public abstract class OnM3U8DownloadListener {

    public void onDownloadPending(M3U8Task task) {
    }

    public void onDownloadPrepare(M3U8Task task) {
    }

    public void onDownloadProgress(M3U8Task task) {
    }

    public void onDownloadSuccess(M3U8Task task) {
    }

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
    }

    public void onDownloadPause(M3U8Task task) {
    }
}
