/*
 * Fills the Radio28681 track-info fields from stream metadata and opens dialog 2. onMetadata
 * closes dialog 3 and clears the pending track-info task. It then builds a title and a multi-line
 * stream status summary, blanks artist, album and year, pushes the fields to the views, sets
 * showingTrackInfo and opens the dialog.
 */
package quavonix.croatia.radio.playback;

final class LegacyStreamInfoHandler implements StreamMetadataListener {
    final Radio28681 radio;
    final AudioItem item;

    LegacyStreamInfoHandler(Radio28681 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        radio.removeDialog(3);
        Radio28681.clearTrackInfoTask(radio);

        // Null metadata and the StreamMetadata.empty() instance, which is compared by reference,
        // both fall back to the item's title with no status text.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            // Lines are joined with the platform line separator. A title Station A with
            // description Night mix gives Station A, a blank line, then Night mix; an empty
            // description gives the title alone.
            String default_separator = System.getProperty("line.separator");

            if (streamMetadata.getDescription().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + default_separator
                        + default_separator + streamMetadata.getDescription();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // The summary has five lines, in this order: status, current with unique listeners,
            // peak, maximum, and bitrate, each formatted from a string resource.
            StringBuilder shoutcastBuilder = new StringBuilder();

            // Any non-zero status selects the online text; only zero gives the offline one.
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

        // Stream metadata has no artist, album or year, so those fields are blanked instead of
        // keeping values from an earlier lookup.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        // The views are filled from the fields just set, before showingTrackInfo is raised and
        // dialog 2 is opened.
        Radio28681.applyTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        Radio28681.resetTrackInfoState(radio);

        radio.showDialog(2);
    }
}
