/*
 * Handles stream metadata for one item and shows it in Radio28710's track-info dialog. It removes
 * dialog 3 and resets the fields, then builds the title and server details from the metadata, or
 * from the item alone when the metadata is missing. Artist, album and year are blanked and the
 * description is copied from the item before dialog 2 is shown.
 */
package quavonix.croatia.radio.playback;

final class MetadataResultHandler implements StreamMetadataListener {
        final Radio28710 radio;
        final AudioItem item;

        MetadataResultHandler(Radio28710 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Builds five lines joined by the platform line separator, with none after the last:
         * status, current and unique listeners, peak, maximum, and bitrate. Any nonzero status
         * counts as online.
         */
        private static String createShoutcastDetails(Radio28710 entry, StreamMetadata metaData) {
            String str = "";
            String eol = System.getProperty("line.separator");
            str = str + (metaData.getStatus() != 0 ? entry.getString(R.string.metadata_status_online) : entry.getString(R.string.metadata_status_offline)) + eol;
            str = str + entry.getString(R.string.metadata_current_listeners, metaData.getCurrentListeners(), metaData.getUniqueListeners()) + eol;
            str = str + entry.getString(R.string.metadata_peak_listeners, metaData.getPeakListeners()) + eol;
            str = str + entry.getString(R.string.metadata_max_listeners, metaData.getMaxListeners()) + eol;
            return str + entry.getString(R.string.metadata_bitrate, metaData.getBitrate());
        }

        @Override
        public final void onMetadata(StreamMetadata metaData) {
            radio.removeDialog(3);
            Radio28710.resetTrackInfo(radio);
            // A null result, or the shared empty instance compared by reference, yields the item
            // title alone and an empty details string.
            if (metaData == null || metaData == StreamMetadata.empty()) {
                radio.trackInfoTitle = item.getTitle();
                radio.trackInfoShoutcast = "";
            } else {
                String eol = System.getProperty("line.separator");
                // A non-empty stream description goes after a blank line. For example, title
                // "Station" and description "Jazz" become "Station", an empty line, then "Jazz".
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
            // Fields are refreshed and the flag set before the dialog state is updated, and
            // showDialog comes last so dialog 2 opens with the values already in place.
            Radio28710.refreshTrackInfo(radio);
            radio.showingTrackInfo = true;
            Radio28710.updateTrackInfoDialog(radio);
            radio.showDialog(2);
        }
    }
