/*
 * Fills the radio's track info from a TrackInfo result for one item and shows dialog 2, replacing
 * dialog 3. The title always comes from the item; artist, album and year come from the result and
 * the stream status text is cleared.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoHandler28688 implements TrackInfoListener {
   final Radio28688 radio;
   final AudioItem item;

   TrackInfoHandler28688(Radio28688 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(3);
      Radio28688.resetTrackInfo(radio);
      radio.trackInfoTitle = this.item.getTitle();
      // A null result still opens the dialog, only with empty strings for artist, album and year.
      if(info != null) {
         radio.trackInfoArtist = info.getArtist();
         radio.trackInfoAlbum = info.getAlbum();
         radio.trackInfoYear = info.getYear();
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.getDescription();
      Radio28688.prepareTrackInfo(radio);
      radio.showingTrackInfo = true;
      Radio28688.refreshTrackInfo(radio);
      radio.showDialog(2);
   }
}
