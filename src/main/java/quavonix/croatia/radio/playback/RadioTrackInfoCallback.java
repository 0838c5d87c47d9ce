/*
 * Copies a TrackInfo result for one item into the Radio28689 activity's fields and opens dialog 2
 * after removing dialog 3 and the pending item. A null result blanks artist, album and year, and
 * the station summary is blank in every case.
 */
package quavonix.croatia.radio.playback;

// TrackInfoListener implementation
final class RadioTrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio28689 radio_loc;

    RadioTrackInfoCallback( Radio28689 radio, AudioItem item ) {
        radio_loc = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        radio_loc.removeDialog( 3 );
        Radio28689.clearTrackInfoItem( radio_loc );
        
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
        
        // The scroll reset, the visible flag and the cleared task all come before showDialog, so
        // the dialog opens with this state in place.
        Radio28689.resetTrackInfoScrollY( radio_loc );
        radio_loc.showingTrackInfo = true;
        Radio28689.clearTrackInfoTask( radio_loc );
        radio_loc.showDialog(2);
    }
}
