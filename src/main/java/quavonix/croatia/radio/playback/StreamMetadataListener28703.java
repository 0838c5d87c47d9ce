/*
 * Turns a SHOUTcast status result for an item into the text of Radio28703's track-info dialog,
 * after closing dialog 3 and clearing the pending item. A null result or the shared empty one
 * leaves only the item's title and an empty stream text. Otherwise the song title goes under the
 * item title, and the stream text holds the status, listener counts and bitrate. Artist, album and
 * year are blank in every case, and dialog 2 opens last.
 */
package quavonix.croatia.radio.playback;

class StreamMetadataListener28703 implements StreamMetadataListener {
    final Radio28703 activity;
    final AudioItem item;

    StreamMetadataListener28703(Radio28703 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public void onMetadata(StreamMetadata streamMetadata) {
        this.activity.removeDialog(3);
        Radio28703.clearPendingTrackItem(this.activity);
        // empty() is compared by reference, so only the shared instance counts as a failed lookup;
        // a parsed page with status 0 still takes the else branch and shows offline.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String property = System.getProperty("line.separator");
            if (streamMetadata.getDescription().length() > 0) {
                // The song goes under the item title after one blank line: title, separator,
                // separator, song.
                this.activity.trackInfoTitle = this.item.getTitle() + property + property + streamMetadata.getDescription();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Five lines: status (0 offline, else online), current with unique listeners in one
            // string, peak, max, bitrate.
            this.activity.trackInfoShoutcast = (streamMetadata.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + property + this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners())}) + property + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.getPeakListeners())}) + property + this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.getMaxListeners())}) + property + this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.getBitrate())});
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Radio28703.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Radio28703.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
