package quavonix.croatia.radio.playback;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * An {@link android.os.AsyncTask} that reads metadata from an {@link android.content.res.AssetFileDescriptor}
 * with a {@link android.media.MediaMetadataRetriever} on a background thread, and returns
 * a {@link TrackInfo} on the main thread. StreamLoadTask reads a path or URL the same way.
 */
public class MetadataTask extends AsyncTask implements CancellableFuture {

    private TrackInfoListener listener;

    public MetadataTask(TrackInfoListener callback) {
        listener = callback;
    }

    /**
     * Only the first descriptor is used (execute is called with a descriptor or an array of them).
     * An empty array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return extractMetadata(null, (AssetFileDescriptor) params[0]);
    }

    /**
     * Drops the listener so a cancelled task never calls back.
     */
    @Override
    protected void onCancelled() {
        listener = null;
        return;
    }

    @Override
    protected void onPostExecute(Object entry) {
        TrackInfo metadataEntry = (TrackInfo) entry;
        // Checked again because cancel can arrive after the background work has finished.
        if (!isCancelled() && (listener != null)) {
           listener.onTrackInfo(metadataEntry);
        }
        return;
    }

    /**
     * Never returns null. A uri (path or URL), when given, is read in place of the descriptors.
     * A null first descriptor, or any failure while reading, gives TrackInfo.empty().
     */
    static TrackInfo extractMetadata(String uri, AssetFileDescriptor... file) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        if ((uri != null) || (file[0] != null)) {
            // Artist falls back to the album artist when absent. The result is built before the
            // finally block releases the retriever, on both the success and failure paths.
            try {
                // throws IllegalArgumentException
                if (uri != null) {
                    metadataRetriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    metadataRetriever.setDataSource(
                            file[0].getFileDescriptor(),file[0].getStartOffset(),
                            file[0].getLength());
                }

                // create instance of metadataBuilder
                MetadataBuilder metadataBuilder =  new MetadataBuilder();

                // extract metadata and build
                return metadataBuilder
                        .title(metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist((metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ?
                                metadataRetriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                metadataRetriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(metadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
            } finally {
                // release() declares IOException since API 29.
                try {
                    metadataRetriever.release();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }
}
