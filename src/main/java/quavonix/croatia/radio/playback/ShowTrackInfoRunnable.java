/*
 * Shows the track info dialog from the item alone, with no looked-up data. It closes dialog 3,
 * clears the pending item and task, takes the title and description from the item, blanks the
 * other fields, resets the scroll offset and opens dialog 2.
 */
package quavonix.croatia.radio.playback;

final class ShowTrackInfoRunnable implements Runnable {

    final private Radio28695 radio;
    final private AudioItem item;

    ShowTrackInfoRunnable(Radio28695 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // remove the progress dialog
        radio.removeDialog(3);

        Radio28695.clearTrackInfoItem(radio);

        Radio28695.clearTrackInfoTask(radio);

        // update dialog
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();

        Radio28695.resetTrackInfoScrollY(radio);

        // Set true before showDialog(2) so the flag already holds while the dialog is shown.
        radio.showingTrackInfo = true;

        // display the dialog
        radio.showDialog(2);
    }
};
