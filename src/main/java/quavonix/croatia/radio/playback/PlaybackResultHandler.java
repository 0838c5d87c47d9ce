/*
 * Takes a track's TrackInfo, fills Radio28711's track info fields from it and from the AudioItem,
 * and replaces dialog 3 with dialog 2.
 */
package quavonix.croatia.radio.playback;

final class PlaybackResultHandler implements TrackInfoListener {
        final Radio28711 radio;
        final AudioItem item;

        PlaybackResultHandler(Radio28711 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            radio.removeDialog(3);
            // The reset runs before the assignments below, so the fields set here keep their
            // values.
            Radio28711.resetTrackInfo(radio);
            radio.trackInfoTitle = item.getTitle();
            // A null info still opens dialog 2, with artist, album and year empty and only the
            // item's title and description filled.
            if (info != null) {
                radio.trackInfoArtist = info.getArtist();
                radio.trackInfoAlbum = info.getAlbum();
                radio.trackInfoYear = info.getYear();
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // No SHOUTcast text is shown on this path, even when info is present.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            Radio28711.refreshTrackInfo(radio);
            radio.showingTrackInfo = true;
            Radio28711.updateTrackInfoDialog(radio);
            radio.showDialog(2);
        }
    }
