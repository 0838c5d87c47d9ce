/*
 * Fills the Radio28683 track info fields from stream metadata and opens dialog 2. Dialog 3 is
 * removed and the refreshing indicator hidden first. With metadata present, the title gains the
 * stream description after a blank line, and the status text lists online or offline state,
 * listener counts and bitrate. With null or empty metadata, only the item title is used. Artist,
 * album and year are always blanked, and the description comes from the item before the view is
 * updated.
 */
package quavonix.croatia.radio.playback;

final class MetadataFetchCallback2 implements StreamMetadataListener {

    final Radio28683 activity;
    final AudioItem item;

    MetadataFetchCallback2(Radio28683 radio28683, AudioItem audioitem) {
        activity = radio28683;
        item = audioitem;
    }

    public final void onMetadata(StreamMetadata streammetadata) {
        activity.removeDialog(3);
        activity.hideRefreshing();
        // The empty check compares by identity, so only the shared empty instance counts, not an
        // equal copy.
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            // The platform line separator joins every line, and two of them put a blank line
            // between the title and the description.
            String s = System.getProperty("line.separator");
            if (streammetadata.getDescription().length() > 0) {
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getDescription()).toString();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. Listener counts and
            // bitrate are inserted into resource format strings.
            activity.trackInfoShoutcast = (new StringBuilder()).append((streammetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline))).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[]{
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.refreshPlaybackUi();
        activity.showDialog(2);
    }
}
