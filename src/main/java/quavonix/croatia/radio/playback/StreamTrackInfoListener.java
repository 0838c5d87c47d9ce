/*
 * Turns a TrackInfo result for one item into Radio28703's track-info fields and shows dialog 2,
 * after removing dialog 3 and clearing the pending item. The title and description always come
 * from the item, artist, album and year come from the result, and the status text is blanked. The
 * scroll offset is reset and showingTrackInfo set before the track-info task is cleared and the
 * dialog shown.
 */
package quavonix.croatia.radio.playback;

class StreamTrackInfoListener implements TrackInfoListener {
    final Radio28703 activity;
    final AudioItem item;

    StreamTrackInfoListener(Radio28703 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio28703.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result blanks artist, album and year so an earlier track's values do not remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Radio28703.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Radio28703.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
