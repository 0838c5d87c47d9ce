/*
 * Shows dialog 2 for an item using only its title and description, with the artist, album, year
 * and station summary left blank. Dialog 3, the pending item and the task are cleared first.
 */
package quavonix.croatia.radio.playback;

final class TrackUpdateRunnable implements Runnable {
    final AudioItem item;
    final Radio28689 radio_loc;
    
    TrackUpdateRunnable( Radio28689 radio, AudioItem item ) {
        radio_loc = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio_loc.removeDialog( 3 );
        Radio28689.clearTrackInfoItem( radio_loc );
        Radio28689.clearTrackInfoTask( radio_loc );
        
        radio_loc.trackInfoTitle = item.getTitle();
        radio_loc.trackInfoArtist = "";
        radio_loc.trackInfoAlbum = "";
        radio_loc.trackInfoYear = "";
        radio_loc.trackInfoShoutcast = "";
        radio_loc.trackInfoDescription = item.getDescription();
        
        Radio28689.resetTrackInfoScrollY( radio_loc );
        radio_loc.showingTrackInfo = true;
        // Every field and the scroll position are set before showDialog, so the dialog shows this
        // item and not stale data.
        radio_loc.showDialog(2);
    }
}
