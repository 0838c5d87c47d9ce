/*
 * Fills the track info dialog from a track info lookup result: the title and description always
 * come from the item, while artist, album and year come from the result.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoResultCallback implements TrackInfoListener {

    final Radio28695 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio28695 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // remove the progress dialog
        radio.removeDialog(3);

        Radio28695.clearTrackInfoItem(radio);

        // default empty strings
        radio.trackInfoShoutcast = "";

        // set the title
        radio.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // own text.
        if (trackInfo != null) {
            // set the track info
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();

        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoDescription = item.getDescription();

        Radio28695.resetTrackInfoScrollY(radio);

        radio.showingTrackInfo = true;

        // The task is cleared only after every field is set, and then dialog 2 is opened from
        // those fields.
        Radio28695.clearTrackInfoTask(radio);

        // display the dialog
        radio.showDialog(2);
    }
};
