/*
 * Shows track info for a Radio28682 item without fetched details. It removes dialog 3, hides the
 * refresh progress and updates now playing. It then takes title and description from the item,
 * blanks artist, album, year and status text, updates the view, sets showingTrackInfo and shows
 * dialog 2.
 */
package quavonix.croatia.radio.playback;

final class PlayTrackNoInfoRunnable implements Runnable {

    final AudioItem item;
    final Radio28682 activity;

    PlayTrackNoInfoRunnable(Radio28682 radio28682, AudioItem audioitem) {
        activity = radio28682;
        item = audioitem;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.updateNowPlaying();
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
