/*
 * Shows dialog 2 for an item with only its title and description: removes dialog 3, resets the
 * track-info state, blanks artist, album, year and shoutcast, then sets showingTrackInfo.
 */
package quavonix.croatia.radio.playback;

final class ShowTrackInfoRunnable2 implements Runnable {
    
    final Radio28707 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable2(Radio28707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.notifyTrackInfoChanged();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Runs after every field is set, so prepareTrackInfo sees the final values.
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
}
