/*
 * Receives the track info looked up for one AudioItem and fills the Radio28685 info fields from
 * it. It closes dialog 3 first and ends by opening dialog 2.
 */
package quavonix.croatia.radio.playback;

final class InfoCallback2
    implements TrackInfoListener
{

   InfoCallback2(Radio28685 radio28685, AudioItem audioitem)
   {
      radio = radio28685;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      radio.removeDialog(3);
      Radio28685.clearPendingItem(radio);
      radio.infoTitle = item.getTitle();
      // A null result still opens the dialog, with artist, album and year empty. The title and
      // description always come from the item, and infoShoutcast is always cleared.
      if(trackinfo != null)
      {
         radio.infoArtist = trackinfo.getArtist();
         radio.infoAlbum = trackinfo.getAlbum();
         radio.infoYear = trackinfo.getYear();
      } else
      {
         radio.infoArtist = "";
         radio.infoAlbum = "";
         radio.infoYear = "";
      }
      radio.infoShoutcast = "";
      radio.infoDescription = item.getDescription();
      Radio28685.resetTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      Radio28685.clearInfoTask(radio);
      radio.showDialog(2);
   }

   final AudioItem item;
   final Radio28685 radio;
}
