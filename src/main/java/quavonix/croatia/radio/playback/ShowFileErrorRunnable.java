/*
 * Closes dialog 3 on the Radio28711 screen and opens dialog 2 showing only the item's title and
 * description, with artist, album, year and stream text set to empty strings.
 */
package quavonix.croatia.radio.playback;

final class ShowFileErrorRunnable implements Runnable {
        final Radio28711 radio;
        final AudioItem item;

        ShowFileErrorRunnable(Radio28711 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Radio28711.resetTrackInfo(radio);
            Radio28711.updateTrackInfoDialog(radio);
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            Radio28711.refreshTrackInfo(radio);
            // Set before showDialog(2); TrackInfoOkListener28711 and TrackInfoCancelListener28711
            // set it back to false.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
