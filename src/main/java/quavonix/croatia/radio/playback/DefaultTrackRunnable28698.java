/*
 * Shows track info from the item alone, without fetched metadata. It closes dialog 3 and the
 * progress, fills title and description, then opens dialog 2.
 */
package quavonix.croatia.radio.playback;

final class DefaultTrackRunnable28698 implements Runnable {
    final Radio28698 radio;
    final AudioItem item;

    DefaultTrackRunnable28698(Radio28698 r, AudioItem s) {
        radio = r;
        item = s;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.getTitle();
        // Fields the item cannot supply are blanked so values left from an earlier item do not
        // show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
