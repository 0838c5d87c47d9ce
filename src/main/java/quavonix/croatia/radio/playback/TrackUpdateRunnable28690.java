/*
 * Opens dialog 2 on the Radio28690 activity with just the item's title and description, blanking
 * the artist, album, year and summary. It first removes dialog 3 and clears the pending item and
 * task.
 */
package quavonix.croatia.radio.playback;

final class TrackUpdateRunnable28690 implements Runnable {
    final AudioItem item;
    final Radio28690 radio_loc;
    
    TrackUpdateRunnable28690( Radio28690 radio, AudioItem item ) {
        radio_loc = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio_loc.removeDialog( 3 );
        Radio28690.clearTrackInfoItem( radio_loc );
        Radio28690.clearTrackInfoTask( radio_loc );
        
        radio_loc.trackInfoTitle = item.getTitle();
        radio_loc.trackInfoArtist = "";
        radio_loc.trackInfoAlbum = "";
        radio_loc.trackInfoYear = "";
        radio_loc.trackInfoShoutcast = "";
        radio_loc.trackInfoDescription = item.getDescription();
        
        Radio28690.resetTrackInfoScrollY( radio_loc );
        radio_loc.showingTrackInfo = true;
        // The fields, the scroll reset and the flag are all written before the dialog is shown, so
        // it displays this item's values.
        radio_loc.showDialog(2);
    }
}
