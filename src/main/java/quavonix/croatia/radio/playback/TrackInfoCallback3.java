/*
 * Fills the activity's track-info fields from a fetched TrackInfo for one item and shows dialog 2.
 * Before that it removes dialog 3 and clears the previous info.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallback3
    implements TrackInfoListener
{

    TrackInfoCallback3(Radio28708 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.getTitle();
        // Null info blanks artist, album and year instead of failing, so the dialog still shows
        // the title and description.
        if (trackinfo != null)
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
        // The status text stays empty on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
    }

    final Radio28708 radio;
    final AudioItem item;
}
