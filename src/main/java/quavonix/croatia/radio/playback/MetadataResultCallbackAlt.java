/*
 * Turns a stream metadata result into the Radio28696 track info dialog for one item. It closes
 * dialog 3, clears the pending item, fills the trackInfo fields from the item and the metadata,
 * resets the scroll offset, clears the task and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class MetadataResultCallbackAlt implements StreamMetadataListener {

    final Radio28696 radio;
    final AudioItem item;

    MetadataResultCallbackAlt(Radio28696 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        StringBuilder sb;
        String eol;

        // remove the progress dialog
        radio.removeDialog(3);

        Radio28696.clearTrackInfoItem(radio);

        // get a new line string
        eol = System.getProperty("line.separator");

        // Emptiness is tested by reference against StreamMetadata.empty(); that instance or null
        // leaves only the item title and a blank Shoutcast text.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // A non-empty description is placed after a blank line: title T and description D
            // become T + eol + eol + D.
            if (metadata.getDescription().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + eol + eol + metadata.getDescription();
            }
            else {
                radio.trackInfoTitle = item.getTitle();
            }

            // online?
            if (metadata.getStatus() != 0) {
                // Reached for any non-zero status; only a status of 0 selects the offline text.
                sb = new StringBuilder(radio.getString(R.string.metadata_status_online));
            }
            else {
                sb = new StringBuilder(radio.getString(R.string.metadata_status_offline));
            }

            // add the data to the Shoutcast string
            sb.append(eol);
            // This format string takes two arguments, current listeners first and then unique
            // listeners.
            sb.append(radio.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            sb.append(eol);
            sb.append(radio.getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners()));
            sb.append(eol);
            sb.append(radio.getString(R.string.metadata_max_listeners,
                    metadata.getMaxListeners()));
            sb.append(eol);
            sb.append(radio.getString(R.string.metadata_bitrate,
                    metadata.getBitrate()));

            radio.trackInfoShoutcast = sb.toString();
        }
        else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        // no track info
        radio.trackInfoArtist = "";
        // Blanked on both paths because the stream metadata has no artist, album or year.
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoDescription = item.getDescription();

        Radio28696.resetTrackInfoScrollY(radio);

        // The flag is true before dialog 2 is shown, and the item and task were already cleared.
        radio.showingTrackInfo = true;

        Radio28696.clearTrackInfoTask(radio);

        // display the dialog
        radio.showDialog(2);

    }
};
