/*
 * Receives stream metadata for an item on Radio28707, fills the track-info fields from it and
 * shows dialog 2 after removing dialog 3. With metadata, the title gains the stream description
 * after a blank line, and the shoutcast field lists status, listener counts and bitrate, one per
 * line. With null or the empty instance, only the item's title is used and the shoutcast field is
 * blank. Artist, album and year are always blanked, and the description always comes from the
 * item.
 */
package quavonix.croatia.radio.playback;

final class StreamInfoCallback2 implements StreamMetadataListener {
    
    final Radio28707 radio;
    final AudioItem item;
    
    StreamInfoCallback2(Radio28707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        
        // The test against StreamMetadata.empty() compares references, so an equal but distinct
        // object still counts as real metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
        {
            // Lines are joined with the platform line separator rather than a fixed newline.
            String newline = System.getProperty("line.separator");
            
            // Example: a title of Jazz and a description of Live give Jazz, two separators, then
            // Live; an empty description leaves just Jazz.
            if (streamMetadata.getDescription().length() > 0)
            {
                radio.trackInfoTitle = item.getTitle() + newline + newline + streamMetadata.getDescription();
            }
            else
            {
                radio.trackInfoTitle = item.getTitle();
            }
            
            // A status of 0 selects the offline string and any other value the online string; the
            // counts and bitrate are boxed to fill the format placeholders.
            radio.trackInfoShoutcast = ((streamMetadata.getStatus() != 0) ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + newline +
                    radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners())) + newline +
                    radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.getPeakListeners())) + newline +
                    radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.getMaxListeners())) + newline +
                    radio.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.getBitrate()));
        }
        else
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        
        // prepareTrackInfo runs only after every field is set, so it sees the final values.
        radio.prepareTrackInfo();
        
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }

}
