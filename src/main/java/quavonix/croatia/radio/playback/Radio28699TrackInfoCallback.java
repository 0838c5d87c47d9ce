/*
 * Fills the track info fields from a looked-up TrackInfo and opens dialog 2, after removing dialog
 * 3 and clearing old values.
 */
package quavonix.croatia.radio.playback;

final class Radio28699TrackInfoCallback
  implements TrackInfoListener
{
  final Radio28699 radio;
  final AudioItem item;
  
  Radio28699TrackInfoCallback(Radio28699 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio28699.clearTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    // A null result leaves artist, album and year blank. The title and description always come
    // from the item, and the stream statistics are always blank here.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.getArtist();
      this.radio.trackInfoAlbum = trackInfo.getAlbum();
      this.radio.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    Radio28699.prepareTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    Radio28699.resetTrackInfoState(this.radio);
    this.radio.showDialog(2);
  }
}
