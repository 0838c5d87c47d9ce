/*
 * Fills the Radio28680 track-info fields from stream metadata and opens dialog 2. onMetadata
 * closes dialog 3 and clears the pending task. It then builds the title and a multi-line stream
 * status summary, blanks artist, album and year, pushes the fields to the views, sets
 * showingTrackInfo and opens the dialog.
 */
package quavonix.croatia.radio.playback;

final class RadioStreamInfoHandler implements StreamMetadataListener {
    final Radio28680 radio;
    final AudioItem item;

    RadioStreamInfoHandler(Radio28680 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        radio.removeDialog(3);
        Radio28680.clearTrackInfoTask(radio);

        // Null metadata and the StreamMetadata.empty() instance, compared by reference, both fall
        // back to the item's title with an empty status text.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            // Parts are joined with the platform line separator. Title Station A with description
            // Night mix gives Station A, a blank line, then Night mix; an empty description leaves
            // the title alone.
            String default_separator = System.getProperty("line.separator");

            if (streamMetadata.getDescription().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + default_separator
                        + default_separator + streamMetadata.getDescription();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // The summary has five lines, in this order: online or offline, current and unique
            // listeners, peak, maximum, and bitrate, each from a formatted string resource.
            StringBuilder shoutcastBuilder = new StringBuilder();

            // Only a status of zero counts as offline; any other value shows the online text.
            if (streamMetadata.getStatus() != 0) {
                shoutcastBuilder.append(radio.getString(R.string.metadata_status_online));
            } else {
                shoutcastBuilder.append(radio.getString(R.string.metadata_status_offline));
            }

            shoutcastBuilder.append(default_separator);

            shoutcastBuilder.append(radio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()));

            shoutcastBuilder.append(default_separator);

            shoutcastBuilder.append(radio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()));

            shoutcastBuilder.append(default_separator);

            shoutcastBuilder.append(radio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()));

            shoutcastBuilder.append(default_separator);

            shoutcastBuilder.append(radio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate()));

            radio.trackInfoShoutcast = shoutcastBuilder.toString();
        }

        // Stream metadata has no artist, album or year, so those fields are cleared rather than
        // left from an earlier lookup.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        // The views are filled from the fields just set, and only then is showingTrackInfo raised
        // and dialog 2 opened.
        Radio28680.applyTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        Radio28680.resetTrackInfoState(radio);

        radio.showDialog(2);
    }
}
