/*
 * Receives stream metadata for item and shows it in the track info dialog: the title gains the
 * stream description, and the shoutcast text lists status and listener figures, while artist,
 * album and year are always blank. The fields are then populated, the views refreshed and dialog 2
 * shown.
 */
package quavonix.croatia.radio.playback;

final class Radio28694MetadataListener implements StreamMetadataListener {
    final Radio28694 radio;
    final AudioItem item;

    Radio28694MetadataListener(final Radio28694 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        // Null, or the very object StreamMetadata.empty() returns (a reference check), gives just
        // the item title and no shoutcast text.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                // Example: title "A" with description "B" gives A, a blank line, then B.
                radio.trackInfoTitle = new StringBuilder().append(item.getTitle()).append(newline).append(newline).append(metadata.getDescription()).toString();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Five lines: online if getStatus() is non-zero, else offline; current and unique
            // listeners; peak; max; bitrate.
            radio.trackInfoShoutcast = new StringBuilder().append(metadata.getStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)).append(newline).append(this.radio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline).append(this.radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(newline).append(this.radio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(newline).append(this.radio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28694.populateTrackInfo(this.radio);
        radio.showingTrackInfo = true;
        Radio28694.refreshTrackInfoViews(this.radio);
        radio.showDialog(2);
    }
}
