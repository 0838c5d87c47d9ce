/*
 * Shows the Radio28681 track info dialog using only the item's own title and description. Artist,
 * album, year and status text are blanked. Dialog 3 is removed and the progress hidden first. The
 * playback UI is updated, the view refreshed and showingTrackInfo set before dialog 2 opens.
 */
package quavonix.croatia.radio.playback;

final class PlayTrackRunnable implements Runnable {

    final AudioItem item;
    final Radio28681 activity;

    PlayTrackRunnable(Radio28681 radio, AudioItem playing) {
        activity = radio;
        item = playing;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.updatePlaybackUi();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
