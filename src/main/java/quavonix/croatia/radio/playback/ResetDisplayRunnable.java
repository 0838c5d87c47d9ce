/*
 * Opens the track-info dialog with only the item's own title and description. It first closes
 * dialog 3, clears the pending task and resets track-info state. It then blanks artist, album,
 * year and stream status, fills the views and opens dialog 2.
 */
package quavonix.croatia.radio.playback;

final class ResetDisplayRunnable implements Runnable {
    final Radio28680 radio;
    final AudioItem item;

    ResetDisplayRunnable(Radio28680 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio28680.clearTrackInfoTask(radio);

        // The reset comes before the fields are written, so it cannot overwrite the values set
        // below.
        Radio28680.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio28680.applyTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
