package quavonix.croatia.radio.playback;

/**
 * Shows the track info dialog with the item's own details only (classic UI).
 */
final class ClassicTrackInfoTask implements Runnable {

    final Radio28700 radio;
    final AudioItem item;

    ClassicTrackInfoTask(final Radio28700 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so it does not stay over the track info dialog.
        radio.removeDialog(3);
        radio.resetTrackInfo();

        // Immediate overlay with AudioItem metadata
        radio.setTrackInfoVisible();
        // Only the item's own title and description are known here; every other field is set empty.
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.fillTrackInfoFields();

        // Show dialog
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
