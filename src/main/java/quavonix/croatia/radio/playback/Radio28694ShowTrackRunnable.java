/*
 * Shows track info for item without looked-up details: removes dialog 3, hides the progress, fills
 * title and description from item, blanks artist, album, year and shoutcast text, populates the
 * views and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class Radio28694ShowTrackRunnable implements Runnable {
    final Radio28694 radio;
    final AudioItem item;

    Radio28694ShowTrackRunnable(final Radio28694 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        Radio28694.refreshTrackInfoViews(this.radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28694.populateTrackInfo(this.radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
