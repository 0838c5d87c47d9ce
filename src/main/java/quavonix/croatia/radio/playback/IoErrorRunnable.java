/*
 * Closes dialog 3, then opens dialog 2 showing only the item's title and description, with artist,
 * album, year and SHOUTcast text empty and the scroll at the top.
 */
package quavonix.croatia.radio.playback;

final class IoErrorRunnable
    implements Runnable
{

   IoErrorRunnable(Radio28684 radio28684, AudioItem audioitem)
   {
      radio = radio28684;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // The reset and refresh run before the assignments below, so these fields end with the
      // values set here.
      Radio28684.resetInfoState(radio);
      Radio28684.refreshInfoDialog(radio);
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      radio.trackInfoScrollY = 0;
      // Set before showDialog(2), so the flag is already true while the dialog is being shown.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   final AudioItem item;
   final Radio28684 radio;
}
