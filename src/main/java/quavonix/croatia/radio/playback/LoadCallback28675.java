/*
 * Receives stream metadata for one item on Radio28675 and turns it into the track-info fields
 * before opening dialog 2. It first removes dialog 3 and resets the info. Then it builds the title
 * and a multi-line status block from the metadata, or only the title when the metadata is null or
 * the shared empty instance. Artist, album and year are always blanked, and the description comes
 * from the item.
 */
package quavonix.croatia.radio.playback;

final class LoadCallback28675 implements StreamMetadataListener {
    final Radio28675 activity;
    final AudioItem item;

    LoadCallback28675(final Radio28675 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata info) {
        activity.removeDialog(3);
        Radio28675.resetTrackInfo(activity);
        // The check is an identity comparison against StreamMetadata.empty(), so only that exact
        // instance counts as absent.
        if (info != null && info != StreamMetadata.empty()) {
            final String nl = System.getProperty("line.separator");
            // A non-empty stream description is appended to the title after one blank line.
            if (info.getDescription().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + nl + nl + info.getDescription();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            final StringBuilder details = new StringBuilder();
            // Builds a five-line block: online or offline (any non-zero status reads as online),
            // current and unique listeners, peak, max, and bitrate. Lines are joined by the
            // platform line separator.
            details.append(info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity
                                   .getString(R.string.metadata_status_offline)).append(nl);
            details.append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(nl);
            details.append(activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(nl);
            details.append(activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(nl);
            details.append(activity.getString(R.string.metadata_bitrate, info.getBitrate()));
            activity.trackInfoShoutcast = details.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Radio28675.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio28675.updateTrackInfoState(activity);
        activity.showDialog(2);
    }
}
