package quavonix.croatia.radio.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP calls of the {@link FileDownloader}.
 */
final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Opens a connection to the URL with the given Accept and User-Agent headers (either may be null)
     * and timeouts in milliseconds. Nothing is sent until the connection is used.
     */
    static HttpURLConnection openConnection(final String url, final String accept, final String userAgent,
                                            final int connectTimeout, final int readTimeout) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null) conn.setRequestProperty("Accept", accept);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    /**
     * True when the reply's content type, without its parameters, is one of the given types.
     */
    static boolean hasContentTypeIn(final HttpURLConnection conn, final Collection types) {
        final String contentType = conn.getContentType();
        // Parameters and spaces are dropped before the lookup, so "audio/mpeg; charset=x" is
        // looked up as "audio/mpeg". The match is exact and case-sensitive. A reply with no
        // content type never matches.
        return (contentType != null) && types.contains(contentType.split(";")[0].trim());
    }

    /**
     * Copies the reply's body into the file, reporting progress to the task, until the body ends or
     * the task is cancelled. An error reply throws an IOException.
     */
    static void downloadToFile(final HttpURLConnection conn, final File file, final DownloadTask task) throws IOException {
        // getContentLength gives -1 when the length is unknown or does not fit in an int, so
        // progress reports can carry -1.
        final long fileSize = conn.getContentLength();
        // An error reply throws here, before the folder or the file is created.
        final InputStream in = conn.getInputStream();
        file.getParentFile().mkdirs();
        final OutputStream out = new FileOutputStream(file);
        try {
            // Progress is reported once for each chunk of up to 8192 bytes.
            final byte[] buffer = new byte[8192];
            long progress = 0;
            // Cancelling takes effect after the current chunk, and the file keeps the bytes
            // already written.
            for (int n = in.read(buffer); (n != -1) && !task.cancelled; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                progress += n;
                task.onProgress(progress, fileSize);
            }
        } finally {
            // These run even when a read or write throws, so the file and the connection are
            // always released.
            out.close();
            in.close();
            conn.disconnect();
        }
    }
}
