package quavonix.croatia.radio.playback;

/**
 * Fills the track info fields from the loaded track info and shows the track info dialog (classic UI).
 */
final class ClassicTrackInfoListener implements TrackInfoListener {

    final Radio28700 radio;
    final AudioItem item;

    ClassicTrackInfoListener(final Radio28700 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Remove progress dialog
        radio.removeDialog(3);

        // Reset fields
        radio.resetTrackInfo();

        // Build track info from AudioItem and TrackInfo
        radio.trackInfoTitle = item.getTitle();

        // A null track info still shows the dialog, with empty artist, album and year instead of
        // stale values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        // The shoutcast field is cleared because this path shows plain track info, not stream
        // metadata.
        radio.trackInfoDescription = item.getDescription();

        // Populate dialog
        radio.fillTrackInfoFields();

        // Show dialog
        radio.showingTrackInfo = true;
        // The flag is set before the dialog is shown so the cancel and click listeners can clear
        // it.
        radio.setTrackInfoVisible();
        radio.showDialog(2);
    }
}
