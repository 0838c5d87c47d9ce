/*
 * Shows Radio28683's track-info dialog (2) without tags: it closes dialog 3, hides the refreshing
 * indicator, keeps only the item's title and description, blanks the other fields and updates the
 * view first.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoErrorRunnable28683 implements Runnable {

    final AudioItem item;
    final Radio28683 activity;

    TrackInfoErrorRunnable28683(Radio28683 radio28683, AudioItem audioitem) {
        activity = radio28683;
        item = audioitem;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshing();
        activity.refreshPlaybackUi();
        activity.trackInfoTitle =  item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear =  "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =  item.getDescription();
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
