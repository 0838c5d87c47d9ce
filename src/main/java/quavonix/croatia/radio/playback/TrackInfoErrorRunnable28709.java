/*
 * For the Radio28709 screen, the reset and dialog update run before any field is assigned, and
 * refreshTrackInfo only after all of them.
 */
package quavonix.croatia.radio.playback;

/**
 * Shows the track-info dialog with only the title and description, without doing any lookup.
 */
final class TrackInfoErrorRunnable28709 implements Runnable {
        final Radio28709 radio;
        final AudioItem item;

        TrackInfoErrorRunnable28709(Radio28709 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Radio28709.resetTrackInfo(radio);
            Radio28709.updateTrackInfoDialog(radio);
            radio.trackInfoTitle = item.getTitle();
            // The fields live on the screen, so blanking them keeps an earlier item's artist,
            // album, year or stream text out of this dialog.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            Radio28709.refreshTrackInfo(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
