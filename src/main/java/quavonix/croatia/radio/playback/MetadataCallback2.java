/*
 * Turns stream metadata for one item into the activity's track-info fields and opens the
 * track-info dialog. It removes dialog 3 and resets the old info. It then fills the title and
 * station status text, blanks artist, album and year, and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class MetadataCallback2
    implements StreamMetadataListener
{

    MetadataCallback2(Radio28709 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        Radio28709.resetTrackInfo(radio);
        // Null metadata and the shared empty instance are treated alike: only the item title is
        // shown, and the status text is empty.
        if (streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            // A non-empty description goes after a blank line. For example, title X and
            // description Y give X, separator, separator, Y.
            if (streammetadata.getDescription().length() > 0)
                radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getDescription()).toString();
            else
                radio.trackInfoTitle = item.getTitle();
            // Builds five lines joined by the platform line separator. The first says online when
            // status is non-zero and offline otherwise; the rest give current and unique
            // listeners, peak, maximum and bitrate.
            radio.trackInfoShoutcast = (new StringBuilder())
                .append(streammetadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(s)
                .append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners()))).append(s)
                .append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()))).append(s)
                .append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()))).append(s)
                .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate()))).toString();
        } else
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position is reset before showingTrackInfo is set and dialog 2 opens.
        Radio28709.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio28709.updateTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final Radio28709 radio;
    final AudioItem item;
}
