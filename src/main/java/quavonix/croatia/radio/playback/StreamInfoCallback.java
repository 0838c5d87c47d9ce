/*
 * Receives fetched track info for an AudioItem and fills Radio28675's info fields before showing
 * dialog 2. Dialog 3 is removed and the fields are reset first. The title and description come
 * from the item, artist, album and year come from the result, and the status block is blanked.
 */
package quavonix.croatia.radio.playback;

final class StreamInfoCallback
    implements TrackInfoListener
{

    StreamInfoCallback(Radio28675 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio28675.resetTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with title and description from the item and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28675.refreshTrackInfo(radio);
        // showingTrackInfo is already true when updateTrackInfoState runs, unlike in
        // TrackInfoRunnable, which calls it before filling any field.
        radio.showingTrackInfo = true;
        Radio28675.updateTrackInfoState(radio);
        radio.showDialog(2);
    }

    final Radio28675 radio;
    final AudioItem item;
}
