/*
 * Fills the activity's track-info fields from a TrackInfo result for one item and shows dialog 2.
 * Dialog 3 and the pending item are cleared first. A null result leaves artist, album and year
 * empty, and the station summary is always blank.
 */
package quavonix.croatia.radio.playback;

// TrackInfoListener implementation
final class Radio28690TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio28690 radio_loc;

    Radio28690TrackInfoCallback( Radio28690 radio, AudioItem item ) {
        radio_loc = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        radio_loc.removeDialog( 3 );
        Radio28690.clearTrackInfoItem( radio_loc );
        
        radio_loc.trackInfoTitle = item.getTitle();
        if ( info != null ) {
            radio_loc.trackInfoArtist = info.getArtist();
            radio_loc.trackInfoAlbum = info.getAlbum();
            radio_loc.trackInfoYear = info.getYear();
        }
        else {
            radio_loc.trackInfoArtist = "";
            radio_loc.trackInfoAlbum = "";
            radio_loc.trackInfoYear = "";
        }
        radio_loc.trackInfoShoutcast = "";
        radio_loc.trackInfoDescription = item.getDescription();
        
        // The scroll position, the flag and the task are all settled before showDialog, so the
        // dialog reads the values set here.
        Radio28690.resetTrackInfoScrollY( radio_loc );
        radio_loc.showingTrackInfo = true;
        Radio28690.clearTrackInfoTask( radio_loc );
        radio_loc.showDialog(2);
    }
}
