/*
 * Same metadata handling as for Radio28710, applied to Radio28711. It closes dialog 3 and resets
 * the fields. The title and server-details text are filled from the metadata when it is present
 * and from the item otherwise. Artist, album and year are blanked and the item description is kept
 * before dialog 2 is shown.
 */
package quavonix.croatia.radio.playback;

final class MetadataResultHandlerAlt implements StreamMetadataListener {
        final Radio28711 radio;
        final AudioItem item;

        MetadataResultHandlerAlt(Radio28711 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metaData) {
            radio.removeDialog(3);
            Radio28711.resetTrackInfo(radio);
            // Missing metadata, whether null or the same object as StreamMetadata.empty(), leaves
            // only the item title and clears the server details.
            if (metaData == null || metaData == StreamMetadata.empty()) {
                radio.trackInfoTitle = item.getTitle();
                radio.trackInfoShoutcast = "";
            } else {
                String eol = System.getProperty("line.separator");
                // An empty stream description keeps the plain title; otherwise the description
                // follows after two line separators.
                if (metaData.getDescription().length() > 0) {
                    radio.trackInfoTitle = item.getTitle() + eol + eol + metaData.getDescription();
                } else {
                    radio.trackInfoTitle = item.getTitle();
                }
                radio.trackInfoShoutcast = createShoutcastDetails(radio, metaData);
            }
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoDescription = item.getDescription();
            // The order is refresh, set showingTrackInfo, update the dialog state, then show
            // dialog 2, so the dialog is built from the completed fields.
            Radio28711.refreshTrackInfo(radio);
            radio.showingTrackInfo = true;
            Radio28711.updateTrackInfoDialog(radio);
            radio.showDialog(2);
        }

        /**
         * Five lines of server details. A status of 0 reads as offline and anything else as
         * online; the first line shows current and unique listeners, then peak, maximum and
         * bitrate, and no separator follows the bitrate.
         */
        private static String createShoutcastDetails(Radio28711 entry, StreamMetadata metaData) {
            String str = "";
            String eol = System.getProperty("line.separator");
            str = str + (metaData.getStatus() != 0 ? entry.getString(R.string.metadata_status_online) : entry.getString(R.string.metadata_status_offline)) + eol;
            str = str + entry.getString(R.string.metadata_current_listeners, metaData.getCurrentListeners(), metaData.getUniqueListeners()) + eol;
            str = str + entry.getString(R.string.metadata_peak_listeners, metaData.getPeakListeners()) + eol;
            str = str + entry.getString(R.string.metadata_max_listeners, metaData.getMaxListeners()) + eol;
            return str + entry.getString(R.string.metadata_bitrate, metaData.getBitrate());
        }
    }
