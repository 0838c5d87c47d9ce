/*
 * Fills the Radio28681 track-info fields from a TrackInfo lookup and opens dialog 2, after closing
 * dialog 3 and clearing the pending task.
 */
package quavonix.croatia.radio.playback;

final class LegacyTrackInfoHandler implements TrackInfoListener {
    final Radio28681 radio;
    final AudioItem item;

    LegacyTrackInfoHandler(Radio28681 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio28681.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of failing; the title and
        // description always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // A track lookup has no stream status, so that text is cleared, leaving no summary from an
        // earlier stream.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();

        Radio28681.applyTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        Radio28681.resetTrackInfoState(radio);

        radio.showDialog(2);
    }
}
