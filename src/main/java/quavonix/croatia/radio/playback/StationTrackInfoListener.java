/*
 * Turns a TrackInfo result for one item into the activity's track-info fields and shows dialog 2,
 * after removing dialog 3 and clearing the pending item. The title and description always come
 * from the item, artist, album and year come from the result, and the stream status text is
 * blanked. The scroll offset is reset and showingTrackInfo set before the track-info task is
 * cleared and the dialog shown.
 */
package quavonix.croatia.radio.playback;

class StationTrackInfoListener implements TrackInfoListener {
    final Radio28702 activity;
    final AudioItem item;

    StationTrackInfoListener(Radio28702 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio28702.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result blanks artist, album and year rather than leaving an earlier track's
        // values.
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
        Radio28702.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Radio28702.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
