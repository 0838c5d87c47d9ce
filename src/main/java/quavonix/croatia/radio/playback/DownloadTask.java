package quavonix.croatia.radio.playback;

/**
 * One download of a {@link FileDownloader}: HttpUtils reports its progress through it, and stops
 * copying once it is cancelled.
 */
final class DownloadTask {
    final FileDownloader downloader;
    final String uri;

    // Set from the main thread by a cancel request or onDestroy, read by the copying thread.
    volatile boolean cancelled;

    DownloadTask(final FileDownloader downloader, final String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }

    /**
     * fileSize comes from the reply's content length, so it is -1 when the server gives no length.
     */
    void onProgress(final long progress, final long fileSize) {
        downloader.broadcastProgress(uri, progress, fileSize);
    }
}
