/*
 * Runnable that, for one AudioItem, closes dialog 3 and opens dialog 2 showing only the item's
 * title and description. The artist, album, year and shoutcast fields are all set empty.
 */
package quavonix.croatia.radio.playback;

final class InfoErrorPoster
    implements Runnable
{

   InfoErrorPoster(Radio28685 radio28685, AudioItem audioitem)
   {
      radio = radio28685;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio28685.clearPendingItem(radio);
      // clearInfoTask runs here before the fields are filled; InfoCallback2 calls it only just
      // before showDialog.
      Radio28685.clearInfoTask(radio);
      radio.infoTitle = item.getTitle();
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
      radio.infoShoutcast = "";
      radio.infoDescription = item.getDescription();
      Radio28685.resetTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   final AudioItem item;
   final Radio28685 radio;
}
