/*
 * Fills the activity's track-info fields from a fetched result and the item, then opens dialog 2
 * after closing dialog 3 and the progress. The title and description always come from the item,
 * and the Shoutcast text is always blank.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallback28698 implements TrackInfoListener {
    final Radio28698 radio;
    final AudioItem item;

    TrackInfoCallback28698(Radio28698 r, AudioItem y) {
        radio = r;
        item = y;
    }

    @Override
    public void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with artist, album and year blank.
        if (track != null) {
            radio.trackInfoArtist = track.getArtist();
            radio.trackInfoAlbum = track.getAlbum();
            radio.trackInfoYear = track.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
