/*
 * Receives stream metadata for one AudioItem and turns it into Radio28701's track info fields,
 * then redraws the track info view and replaces dialog 3 with dialog 2. With usable metadata the
 * title gains the stream description, and trackInfoShoutcast becomes a multi-line status block.
 * Null metadata or the shared empty instance yields only the item title. Artist, album and year
 * are always emptied.
 */
package quavonix.croatia.radio.playback;

/**
 * Fills the track info fields from the loaded stream metadata and shows the track info dialog (modern UI).
 */
final class ModernMetadataListener implements StreamMetadataListener {

    final Radio28701 radio;
    final AudioItem item;

    ModernMetadataListener(final Radio28701 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // Remove progress dialog
        radio.removeDialog(3);

        // Reset fields
        radio.resetTrackInfo();

        // Build track info from AudioItem
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator joins the parts, and two in a row leave a blank line
            // between the title and the description.
            final String NEWLINE = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + NEWLINE + NEWLINE + metadata.getDescription();
            }
            else {
                radio.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status shows the online string and zero shows offline. Every line of
            // this block ends with a separator except the last, bitrate line.
            radio.trackInfoShoutcast = (metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio
                    .getString(R.string.metadata_status_offline)) + NEWLINE;
            // For example, 12 current and 30 unique listeners go into the
            // metadata_current_listeners format string in that order.
            radio.trackInfoShoutcast += radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + NEWLINE;
            radio.trackInfoShoutcast += radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + NEWLINE;
            radio.trackInfoShoutcast += radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + NEWLINE;
            radio.trackInfoShoutcast += radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else {
            // An identity check against StreamMetadata.empty() also sends that shared instance
            // here.
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoDescription = item.getDescription();

        // Update track info view
        radio.updateTrackInfoView();

        // Show dialog
        radio.showingTrackInfo = true;
        radio.setTrackInfoVisible();
        radio.showDialog(2);
    }
}
