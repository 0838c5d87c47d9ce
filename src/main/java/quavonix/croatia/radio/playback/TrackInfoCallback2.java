/*
 * Fills Radio28707's track-info fields with the artist, album and year found for an item, then
 * shows dialog 2 after removing dialog 3. A null result leaves those three fields empty; the
 * shoutcast field is always cleared and the description comes from the item.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallback2 implements TrackInfoListener {
    
    final Radio28707 radio;
    final AudioItem item;
    
    TrackInfoCallback2(Radio28707 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.getTitle();

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Called after every field is assigned, so prepareTrackInfo sees the final values before
        // the flag is set and the dialog is shown.
        radio.prepareTrackInfo();
        
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }
    
}
