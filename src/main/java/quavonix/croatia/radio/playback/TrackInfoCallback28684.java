/*
 * Fills Radio28684's track-info fields from the tags read for an item: title and description from
 * the item, artist, album and year from the tags, or blanks when the result is null. It zeroes the
 * scroll position, refreshes the info dialog and opens dialog 2 after closing dialog 3.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallback28684
    implements TrackInfoListener
{

   TrackInfoCallback28684(Radio28684 radio28684, AudioItem audioitem)
   {
      radio = radio28684;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      radio.removeDialog(3);
      Radio28684.resetInfoState(radio);
      radio.trackInfoTitle = item.getTitle();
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
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      Radio28684.refreshInfoDialog(radio);
      radio.showDialog(2);
   }

   /**
    * Both are set once in the constructor.
    */
   final AudioItem item;
   final Radio28684 radio;
}
