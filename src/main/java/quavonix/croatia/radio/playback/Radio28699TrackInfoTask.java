/*
 * Opens dialog 2 with only the item's title and description, leaving every other track info field
 * blank. Unlike the callbacks, it resets the track info state before filling fields rather than
 * after setting showingTrackInfo.
 */
package quavonix.croatia.radio.playback;

final class Radio28699TrackInfoTask
  implements Runnable
{
  final Radio28699 radio;
  final AudioItem item;
  
  Radio28699TrackInfoTask(Radio28699 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio28699.clearTrackInfo(this.radio);
    Radio28699.resetTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    Radio28699.prepareTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
