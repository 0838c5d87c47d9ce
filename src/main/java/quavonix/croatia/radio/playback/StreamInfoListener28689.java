/*
 * Turns stream metadata for one item into the radio's track info fields and shows dialog 2 after
 * removing dialog 3. With usable metadata the title gains the stream description, and a status
 * block lists online state, current and unique listeners, peak, max and bitrate on separate lines;
 * otherwise only the item title is used. Artist, album and year are always blanked and the
 * description comes from the item.
 */
package quavonix.croatia.radio.playback;

final class StreamInfoListener28689 implements StreamMetadataListener {
   final Radio28689 radio;
   final AudioItem item;

   StreamInfoListener28689(Radio28689 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      radio.removeDialog(3);
      Radio28689.clearTrackInfoItem(radio);
      // Both null and the StreamMetadata.empty() instance go to the title-only branch; the
      // comparison is by reference.
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         // With title A and description B the result is A, a blank line, then B; an empty
         // description leaves the bare title.
         if(metadata.getDescription().length() > 0) {
            radio.trackInfoTitle = this.item.getTitle() + separator + separator + metadata.getDescription();
         } else {
            radio.trackInfoTitle = this.item.getTitle();
         }

         // Any nonzero status counts as online; only 0 selects the offline string.
         StringBuilder builder = (new StringBuilder()).append(metadata.getStatus()!=0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(separator);
         String listeners = radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())});
         radio.trackInfoShoutcast = builder.append(listeners).append(separator).append(radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(separator).append(radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(separator).append(radio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())})).toString();
      } else {
         radio.trackInfoTitle = this.item.getTitle();
         radio.trackInfoShoutcast = "";
      }

      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoDescription = this.item.getDescription();
      Radio28689.resetTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      Radio28689.clearTrackInfoTask(radio);
      radio.showDialog(2);
   }
}
