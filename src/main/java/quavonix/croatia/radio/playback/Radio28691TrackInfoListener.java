package quavonix.croatia.radio.playback;

/**
 * Fills the track-info fields from a TrackInfo lookup for one item, after removing dialog 3 and
 * resetting state. The title and description always come from the item. Artist, album and year
 * come from info, or are blank when info is null, and the stream text is always cleared. It then
 * updates the view, sets showingTrackInfo, clears the dialog flags and shows dialog 2.
 */
final class Radio28691TrackInfoListener implements TrackInfoListener
{

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    Radio28691.resetTrackInfoState(radio);

    radio.trackInfoTitle = item.getTitle();

    if(info != null)
    {
      radio.trackInfoArtist = info.getArtist();
      radio.trackInfoAlbum = info.getAlbum();
      radio.trackInfoYear = info.getYear();
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();

    Radio28691.updateTrackInfoView(radio);

    radio.showingTrackInfo = true;
    Radio28691.clearTrackInfoDialogFlags(radio);
    radio.showDialog(2);
  }

  Radio28691TrackInfoListener(Radio28691 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  private final Radio28691 radio;
  private final AudioItem item;
}
