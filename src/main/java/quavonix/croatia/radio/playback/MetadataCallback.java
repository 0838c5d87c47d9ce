/*
 * Receives stream metadata for an AudioItem, fills Radio28676's track-info fields from it and
 * opens dialog 2. It first removes dialog 3 and resets the fields. It then builds a title and a
 * multi-line status block from the metadata, blanks artist, album and year, and copies the item's
 * description. Last, it refreshes the info and sets the showing flag before the dialog appears.
 */
package quavonix.croatia.radio.playback;

final class MetadataCallback
    implements StreamMetadataListener
{

    MetadataCallback(Radio28676 radio28676, AudioItem audioitem)
    {
        this.radio = radio28676;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        Radio28676.resetTrackInfo(radio);
        // A null result and the StreamMetadata.empty() instance are handled alike: the title comes
        // from the item alone and the status block is empty.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            // Lines are joined with the platform line separator, and a non-empty description goes
            // below the title after one blank line.
            String s = System.getProperty("line.separator");
            if(streammetadata.getDescription().length() > 0)
                radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getDescription()).toString();
            else
                radio.trackInfoTitle = item.getTitle();
            // A status of 0 selects the offline text and any other value the online text. Current
            // and unique listeners, peak listeners, maximum listeners and bitrate follow, one
            // formatted line each, with no trailing separator.
            radio.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStatus() == 0 ? radio.getString(R.string.metadata_status_offline) : radio.getString(R.string.metadata_status_online)).append(s).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28676.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio28676.updateTrackInfoState(radio);
        radio.showDialog(2);
    }

    final Radio28676 radio;
    final AudioItem item;
}
