/*
 * Turns stream metadata for one item into the activity's track-info fields and shows dialog 2. It
 * first removes dialog 3 and the pending item, then builds the title and a multi-line station
 * summary and blanks the artist, album and year. It then resets the scroll position, sets
 * showingTrackInfo and clears the task before the dialog is shown.
 */
package quavonix.croatia.radio.playback;

// StreamMetadataListener implementation
final class MetadataFetchCallback3 implements StreamMetadataListener {
    final AudioItem item;
    final Radio28690 radio_loc;

    MetadataFetchCallback3( Radio28690 radio, AudioItem item ) {
        radio_loc = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata( StreamMetadata metadata ) {
        radio_loc.removeDialog( 3 );
        Radio28690.clearTrackInfoItem( radio_loc );

        // The == test matches only the exact object that empty() returns; either that object or
        // null gives the bare title and no summary.
        if ( metadata == null || metadata == StreamMetadata.empty() ) {
            radio_loc.trackInfoTitle = item.getTitle();
            radio_loc.trackInfoShoutcast = "";
        }
        else {
            // Example: with a description, the title becomes the item title, two line separators,
            // then the description.
            String lsep = System.getProperty( "line.separator" );
            if ( metadata.getDescription().length() > 0 ) {
                radio_loc.trackInfoTitle = item.getTitle() + lsep + lsep + metadata.getDescription();
            }
            else {
                radio_loc.trackInfoTitle = item.getTitle();
            }
            StringBuilder icyBuilder = new StringBuilder();
            // The summary has five lines, joined by the platform line separator: online or offline
            // from a non-zero status, current and unique listeners, peak listeners, max listeners,
            // and bitrate.
            icyBuilder
                    .append( metadata.getStatus() != 0 ? radio_loc.getString( R.string.metadata_status_online ) : radio_loc.getString( R.string.metadata_status_offline ) ).append( lsep )
                    .append( radio_loc.getString( R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners() ) ).append( lsep )
                    .append( radio_loc.getString( R.string.metadata_peak_listeners, metadata.getPeakListeners() ) ).append( lsep )
                    .append( radio_loc.getString( R.string.metadata_max_listeners, metadata.getMaxListeners() ) ).append( lsep )
                    .append( radio_loc.getString( R.string.metadata_bitrate, metadata.getBitrate() ) );
            radio_loc.trackInfoShoutcast = icyBuilder.toString();
        }

        radio_loc.trackInfoArtist = "";
        radio_loc.trackInfoAlbum = "";
        radio_loc.trackInfoYear = "";
        radio_loc.trackInfoDescription = item.getDescription();
        
        Radio28690.resetTrackInfoScrollY( radio_loc );
        radio_loc.showingTrackInfo = true;
        Radio28690.clearTrackInfoTask( radio_loc );
        radio_loc.showDialog( 2 );
    }
}
