/*
 * Shows dialog 2 with only the item's own title and description after removing dialog 3, blanking
 * artist, album, year and the stream status text.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoFallback28688 implements Runnable {
   final Radio28688 radio;
   final AudioItem item;

   TrackInfoFallback28688(Radio28688 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Radio28688.resetTrackInfo(radio);
      Radio28688.refreshTrackInfo(radio);
      radio.trackInfoTitle = this.item.getTitle();
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.getDescription();
      Radio28688.prepareTrackInfo(radio);
      // The flag is set before showDialog, so it is already true while the dialog is built.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
