/*
 * Turns stream metadata for one AudioItem into the track-info text of Radio28686 and opens dialog
 * 2 after removing dialog 3. Usable metadata gives a title, optionally followed by the stream
 * description, and a five-line block of status, listener counts and bitrate. Otherwise only the
 * item's title is used and that block is empty. Artist, album and year are always blanked, and the
 * description comes from the item.
 */
package quavonix.croatia.radio.playback;

final class LoadCallback2
    implements StreamMetadataListener
{

   LoadCallback2(Radio28686 radio28686, AudioItem audioitem)
   {
      radio = radio28686;
      item = audioitem;
   }

   @Override
   public final void onMetadata(StreamMetadata streammetadata)
   {
      radio.removeDialog(3);
      // clearTrackInfo runs right after dialog 3 is removed, before any field is written.
      radio.clearTrackInfo();
      // Treats both null and the StreamMetadata.empty() instance as no metadata; that instance is
      // matched by reference.
      if(streammetadata != null && streammetadata != StreamMetadata.empty())
      {
         String newline = System.getProperty("line.separator");
         // With a description, the title becomes the item title, a blank line, then the
         // description; with none, the title alone.
         if(streammetadata.getDescription().length() > 0)
            radio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(newline).append(newline).append(streammetadata.getDescription()).toString();
         else
            radio.trackInfoTitle = item.getTitle();
         String status;
         // A status of 0 reads offline, and every other value reads online.
         if(streammetadata.getStatus() != 0)
            status = radio.getString(R.string.metadata_status_online);
         else
            status = radio.getString(R.string.metadata_status_offline);
         // One line holds both the current and the unique listener counts.
         String currentListeners = radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners()));
         String peakListeners = radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()));
         String maxListeners = radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()));
         String bitrate = radio.getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate()));
         // Status, current, peak, maximum and bitrate are joined by line separators, with none
         // after the last.
         radio.trackInfoShoutcast = (new StringBuilder()).append(status).append(newline).append(currentListeners).append(newline).append(peakListeners).append(newline).append(maxListeners).append(newline).append(bitrate).toString();
      } else
      {
         radio.trackInfoTitle = item.getTitle();
         radio.trackInfoShoutcast = "";
      }
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoDescription = item.getDescription();
      // prepareTrackInfo runs after all fields are set. showingTrackInfo is then set and the
      // scroll reset before dialog 2 opens.
      radio.prepareTrackInfo();
      radio.showingTrackInfo = true;
      radio.resetTrackInfoScroll();
      radio.showDialog(2);
   }

   final AudioItem item;
   final Radio28686 radio;

}
