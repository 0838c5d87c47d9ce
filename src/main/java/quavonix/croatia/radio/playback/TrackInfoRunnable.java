/*
 * Fills Radio28675's track-info fields from an AudioItem alone and opens dialog 2, after removing
 * dialog 3 and resetting the fields.
 */
package quavonix.croatia.radio.playback;

/**
 * Shows the info dialog with only the item's own title and description, with no fetched details.
 */
final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Radio28675 radio28675, AudioItem audioitem)
    {
        radio = radio28675;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio28675.resetTrackInfo(radio);
        // Here updateTrackInfoState runs before any field is filled and while showingTrackInfo
        // still holds its earlier value; the callbacks call it only after setting the flag.
        Radio28675.updateTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28675.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio28675 radio;
    final AudioItem item;
}
