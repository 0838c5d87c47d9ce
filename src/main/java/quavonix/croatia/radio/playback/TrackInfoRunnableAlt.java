/*
 * Fills Radio28676's track-info fields from an AudioItem alone, then opens dialog 2, after first
 * removing dialog 3 and resetting the fields.
 */
package quavonix.croatia.radio.playback;

/**
 * Shows the info dialog with only the item's own title and description, with no fetched details.
 */
final class TrackInfoRunnableAlt
    implements Runnable
{

    TrackInfoRunnableAlt(Radio28676 radio28676, AudioItem audioitem)
    {
        radio = radio28676;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio28676.resetTrackInfo(radio);
        // updateTrackInfoState runs here before the fields are filled and before showingTrackInfo
        // becomes true, whereas the callbacks call it after setting that flag.
        Radio28676.updateTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio28676.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio28676 radio;
    final AudioItem item;
}
