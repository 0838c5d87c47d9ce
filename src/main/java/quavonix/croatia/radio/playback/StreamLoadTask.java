package quavonix.croatia.radio.playback;

/**
 * A {@link MetadataTask} for a path or URL: reads the tags of the file that the first String given to
 * execute names, and returns a {@link TrackInfo} on the main thread.
 */
final class StreamLoadTask extends MetadataTask {

    StreamLoadTask(TrackInfoListener callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Needs at least one argument, and it must be a String, or the cast throws on the
        // background thread.
        return extractMetadata((String) params[0]);
    }
}
