package quavonix.croatia.radio.playback;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server on a background thread, and
 * returns its {@link StreamMetadata} on the main thread.
 */
final class UrlLoadTask extends AsyncTask<String, Void, StreamMetadata> implements Cancelable {

    private StreamMetadataListener listener;

    UrlLoadTask(StreamMetadataListener callback) {
        listener = callback;
    }

    /**
     * The page is on the stream URL's scheme, host and port. Any failure gives StreamMetadata.empty().
     */
    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            // Only the first URL is used; an empty array throws and ends in empty().
            URL stream = new URL(urls[0]);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast 1.x serves the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            // Lines are joined with no separator between them.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            reader.close();
            return parse(page.toString());
        } catch (Exception e) {
            // Parse failures (a non-number, fewer than 7 fields) land here too and also give
            // empty().
            e.printStackTrace();
        }
        return StreamMetadata.empty();
    }

    /**
     * Drops the listener so a cancelled task never calls back.
     */
    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Checked again because cancel can arrive after the background work has finished.
        if (!isCancelled() && (listener != null)) {
            listener.onMetadata(metadata);
        }
    }

    /**
     * Strips the tags from the page and splits its line into current listeners, stream status, peak,
     * max and unique listeners, bitrate and song title; the song title may itself hold commas.
     */
    private static StreamMetadata parse(String page) {
        // Limit 7 keeps later commas inside the song title. E.g. "<body>3,1,10,32,2,128,A,
        // B</body>" gives 3, 1, 10, 32, 2, 128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
    }
}
