/*
 * Turns stream metadata for one AudioItem into the text of the Radio28685 info dialog: a title,
 * plus a status block of five lines. It first removes dialog 3 and clears the pending item, and
 * last opens dialog 2. With no usable metadata it falls back to the item's title and an empty
 * status block. Artist, album and year are cleared in every case, and the description always comes
 * from the item.
 */
package quavonix.croatia.radio.playback;

final class LoadCallback
    implements StreamMetadataListener
{

   LoadCallback(Radio28685 radio28685, AudioItem audioitem)
   {
      radio = radio28685;
      item = audioitem;
   }

   @Override
   public final void onMetadata(StreamMetadata streammetadata)
   {
      radio.removeDialog(3);
      Radio28685.clearPendingItem(radio);
      // Null and the StreamMetadata.empty() instance both mean no data. The second test compares
      // references.
      if(streammetadata != null && streammetadata != StreamMetadata.empty())
      {
         // Lines are joined with the platform line separator rather than a fixed newline.
         String newline = System.getProperty("line.separator");
         // A non-empty description goes under the title after one blank line. Example: title
         // "Title" and description "Desc" give "Title", an empty line, then "Desc".
         if(streammetadata.getDescription().length() > 0)
            radio.infoTitle = (new StringBuilder()).append(item.getTitle()).append(newline).append(newline).append(streammetadata.getDescription()).toString();
         else
            radio.infoTitle = item.getTitle();
         String status;
         // Any non-zero status counts as online; only 0 shows offline.
         if(streammetadata.getStatus() != 0)
            status = radio.getString(R.string.metadata_status_online);
         else
            status = radio.getString(R.string.metadata_status_offline);
         // Current and unique listener counts share one formatted line.
         String currentListeners = radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners()));
         String peakListeners = radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()));
         String maxListeners = radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()));
         String bitrate = radio.getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate()));
         // The five lines are status, current, peak, maximum and bitrate, joined with single
         // separators and no trailing one.
         radio.infoShoutcast = (new StringBuilder()).append(status).append(newline).append(currentListeners).append(newline).append(peakListeners).append(newline).append(maxListeners).append(newline).append(bitrate).toString();
      } else
      {
         radio.infoTitle = item.getTitle();
         radio.infoShoutcast = "";
      }
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
      radio.infoDescription = item.getDescription();
      Radio28685.resetTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      // clearInfoTask comes after showingTrackInfo is set and before the dialog opens.
      Radio28685.clearInfoTask(radio);
      radio.showDialog(2);
   }

   final AudioItem item;
   final Radio28685 radio;

}
