/*
 * Shows dialog 2 for Radio28703 with only the item's title and description, blanking artist,
 * album, year and status text. Before that it removes dialog 3, clears the pending item and the
 * track-info task, resets the saved scroll offset and sets showingTrackInfo, the same steps the
 * lookup listeners take.
 */
package quavonix.croatia.radio.playback;

class StreamTrackResetTask implements Runnable {
    final Radio28703 activity;
    final AudioItem item;

    StreamTrackResetTask(Radio28703 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.removeDialog(3);
        Radio28703.clearPendingTrackItem(this.activity);
        Radio28703.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Radio28703.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
