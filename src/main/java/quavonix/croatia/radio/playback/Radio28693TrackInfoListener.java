/*
 * Receives looked-up track info for item and shows it: closes dialog 3, hides progress, sets title
 * and description from item and artist, album and year from info, then populates and refreshes the
 * views and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class Radio28693TrackInfoListener implements TrackInfoListener {
    final Radio28693 radio;
    final AudioItem item;

    Radio28693TrackInfoListener(final Radio28693 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with the three detail fields empty.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28693.populateTrackInfo(this.radio);
        radio.showingTrackInfo = true;
        Radio28693.refreshTrackInfoViews(this.radio);
        radio.showDialog(2);
    }
}
