/*
 * Builds track-info text for a stream from its metadata, then opens dialog 2 on Radio28687. With
 * metadata, the stream description follows the item title, and a multi-line status block fills
 * trackInfoShoutcast: online state, listeners, peak, max and bitrate. Without metadata, only the
 * title is used. Album, artist and year are always blanked, and the description comes from the
 * AudioItem.
 */
package quavonix.croatia.radio.playback;

final class StreamInfoLoadedHandler implements StreamMetadataListener {

    private final AudioItem audioItem;
    private final Radio28687 parentActivity;

    StreamInfoLoadedHandler(final Radio28687 activity, final AudioItem audioItem) {
        this.parentActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamInfo) {
        parentActivity.removeDialog(3);
        parentActivity.clearTrackInfo();
        // Null and the shared StreamMetadata.empty() instance both count as no metadata. The check
        // is by identity, so another object with empty values is still formatted.
        if ((streamInfo != null) && (streamInfo != StreamMetadata.empty())) {
            // The platform line separator splits the status lines, and two of them leave a blank
            // line between the title and the description.
            final String lineSep = System.getProperty("line.separator");
            if (streamInfo.getDescription().length() > 0) {
                parentActivity.trackInfoTitle = audioItem.getTitle() + lineSep + lineSep + streamInfo.getDescription();
            } else {
                parentActivity.trackInfoTitle = audioItem.getTitle();
            }
            // Any non-zero status reads as online. Example: status 1 with 5 current and 3 unique
            // listeners gives the online string, then the current-listeners line filled with 5 and
            // 3.
            parentActivity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? parentActivity.getString(R.string.metadata_status_online) : parentActivity.getString(R.string.metadata_status_offline)) + lineSep + parentActivity.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())) + lineSep + parentActivity.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners()))
                    + lineSep + parentActivity.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())) + lineSep + parentActivity.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));
        } else {
            parentActivity.trackInfoTitle = audioItem.getTitle();
            parentActivity.trackInfoShoutcast = "";
        }
        parentActivity.trackInfoAlbum = "";
        parentActivity.trackInfoArtist = "";
        parentActivity.trackInfoYear = "";
        parentActivity.trackInfoDescription = audioItem.getDescription();
        parentActivity.prepareTrackInfo();
        // The flag and scroll reset come before showDialog(2), so the dialog opens with the new
        // state.
        parentActivity.showingTrackInfo = true;
        parentActivity.resetTrackInfoScroll();
        parentActivity.showDialog(2);
    }

}
