/*
 * Downloads one URL to a file on a background worker thread, announcing starting, error, cancelled
 * and finished states as broadcasts keyed by the source URL. onHandleIntent reads the request
 * extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands the
 * connection to HttpUtils.downloadToFile with a DownloadTask. Cancellation arrives through
 * onStartCommand or onDestroy, which run on the main thread and set the volatile cancelled flags
 * that the worker reads. sourceUri is shared the other way: the worker writes it so cancel
 * requests can be matched against the download in progress.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a cancel request or onDestroy and read on the worker thread once
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread for each request and read by onStartCommand on the main thread
     * to decide whether a cancel targets the current download.
     */
    private volatile String sourceUri;
    /**
     * Replaced for every download so the cancel paths can flag the task that downloadToFile is
     * currently using.
     */
    DownloadTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel requests are handled here rather than in onHandleIntent because the worker thread is
     * busy with the download and would not reach them in time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("quavonix.croatia.radio.ws.FileDownloader.action.CANCEL")) {
                final String requestedUrl = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");

                // A missing URL cancels whatever is running; an empty one cancels nothing;
                // otherwise it must equal the current sourceUri, so a cancel for "a.mp3" during
                // "b.mp3" is ignored.
                if (requestedUrl == null || (requestedUrl.length() > 0 && requestedUrl.equals(sourceUri))) {
                    // either no URL provided or the one being downloaded
                    cancelled = true;
                    if (downloadTask != null) downloadTask.cancelled = true;
                    broadcastCancelled(sourceUri);
                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active task so an interrupted download is reported as
        // cancelled.
        cancelled = true;
        if (downloadTask != null) downloadTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");
        final String targetPath = intent.getStringExtra("quavonix.croatia.radio.ws.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("quavonix.croatia.radio.ws.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the caller asks
        // otherwise.
        final boolean overwrite = intent.getBooleanExtra("quavonix.croatia.radio.ws.extra.OVERWRITE", true);

        if (sourceUri != null && targetPath != null) {
            final File finalFile = this.downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the result, so a cancelled download is reported as cancelled even if
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            } else if (finalFile != null) {
                final boolean autoplay = intent.getBooleanExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                broadcastFinished(sourceUri, finalFile.getAbsolutePath(), autoplay);
            }
        } else {
            // Reached when the source URL or target path extra is missing.
            broadcastError(sourceUri, this.getString(R.string.error_invalid_parameters));
        }
    }

    @SuppressWarnings("ConstantConditions")
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
        if (sourceUri == null || targetPath == null) return null;

        File file = new File(targetPath);
        if (file.isDirectory()) {
            // If the destination path is a folder, attempt to guess the actual filename
            // If the destination path is a file, no changes are needed
            final String guessedFileName = URLUtil.guessFileName(sourceUri, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            file = new File(file, guessedFileName);
        }

        // An existing file is returned without any network access or starting broadcast, and the
        // caller then reports it as finished.
        if (!overwrite && file.exists()) return file;

        // Keeps the Wi-Fi radio active while the transfer runs.
        final WifiManager.WifiLock wfd =
                ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wfd != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock no matter how acquire behaved.
                wfd.setReferenceCounted(false);
                try {
                    wfd.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be taken, the failure is logged and the download
                    // continues without it.
                    e.printStackTrace();
                }
            }

            final String toPath = file.getAbsolutePath();
            this.broadcastStarting(sourceUri, toPath);

            downloadTask = new DownloadTask(this, sourceUri);
            // A local copy keeps this download using the same task even if the field is
            // reassigned.
            final DownloadTask task = downloadTask;
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection conn = HttpUtils.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                if (unacceptableMimeTypes != null && HttpUtils.hasContentTypeIn(conn, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so the catch below broadcasts this
                    // message as an error and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(conn, file, task);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage());
            return null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (wfd != null && wfd.isHeld()) {
                wfd.release();
            }
        }

        // The file is returned on cancellation too; onHandleIntent tells the two cases apart using
        // the cancelled flag.
        return file;
    }

    private void broadcastStarting(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastFinished(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", toPath);
        intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Package-visible rather than private and not called in this class; it broadcasts the byte
     * count so far together with the total.
     */
    final void broadcastProgress(String fromUri, long progress, long fileSize) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.croatia.radio.ws.extra.PROGRESS_BYTES", progress);
        intent.putExtra("quavonix.croatia.radio.ws.extra.TOTAL_BYTES", fileSize);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(intent);
    }
}
