/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3. Artist,
 * album, year and status text are blanked. Unlike TrackInfoCallback3, it calls
 * notifyTrackInfoChanged before the fields are filled.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoRunnable2
    implements Runnable
{

    TrackInfoRunnable2(Radio28708 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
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
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio28708 radio;
    final AudioItem item;
}
