/*
 * Handles stream metadata for an item picked in Radio28678 and fills the activity's track-info
 * fields before showing dialog 2. With no metadata the title is just the item title and the stream
 * text is empty. Otherwise a non-empty description is appended to the title after a blank line,
 * and a five-line block of status, current and unique listeners, peak, maximum and bitrate is
 * built from string resources. Artist, album and year are always blanked, and the description
 * always comes from the item.
 */
package quavonix.croatia.radio.playback;

final class AltRadioMetadataCallback implements StreamMetadataListener {
    final AudioItem item;
    final Radio28678 activity;
    
    AltRadioMetadataCallback(Radio28678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Dialog 3 is removed first so it is gone before dialog 2 opens at the end.
        activity.removeDialog(3);
        Radio28678.resetTrackInfo(activity);

        // The comparison with empty() is by reference, not by value.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            // Could not retrieve metadata or no metadata available.

            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else {
            // Lines are joined with the platform separator; two in a row leave a blank line,
            // giving for example Title, an empty line, then Description.
            String newline = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getDescription();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();

            // Any non-zero status is treated as online; only 0 selects the offline text.
            if (metadata.getStatus() != 0) {
                sb.append(activity.getString(R.string.metadata_status_online));
            }
            else {
                sb.append(activity.getString(R.string.metadata_status_offline));
            }
            sb.append(newline);

            // This resource takes two format arguments in order: current listeners, then unique
            // listeners.
            sb.append(activity.getString(R.string.metadata_current_listeners,
                      metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            sb.append(newline);

            sb.append(activity.getString(R.string.metadata_peak_listeners,
                      metadata.getPeakListeners()));
            sb.append(newline);

            sb.append(activity.getString(R.string.metadata_max_listeners,
                      metadata.getMaxListeners()));
            sb.append(newline);

            // The bitrate line is last and has no trailing separator.
            sb.append(activity.getString(R.string.metadata_bitrate,
                      metadata.getBitrate()));

            activity.trackInfoShoutcast = sb.toString();
        }

        // These fields are blanked on both branches so values from an earlier item never remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Radio28678.refreshTrackInfoViews(activity);

        activity.showingTrackInfo = true;
        // The task reference is cleared only once all fields are filled, just before the dialog is
        // requested.
        Radio28678.clearTrackInfoTask(activity);

        // Show a dialog with the results.
        activity.showDialog(2);
    }

}
