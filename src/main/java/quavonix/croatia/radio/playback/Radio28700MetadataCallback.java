/*
 * Builds the track info text from stream metadata through the screen's own instance helpers. It
 * drops dialog 3 and resets old values first, and requests dialog 2 last.
 */
package quavonix.croatia.radio.playback;

final class Radio28700MetadataCallback
  implements StreamMetadataListener
{
  final Radio28700 radio;
  final AudioItem item;
  
  Radio28700MetadataCallback(Radio28700 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // This is a reference comparison, so only the instance returned by empty() is treated as no
    // metadata; null falls to the plain title as well.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String str = System.getProperty("line.separator");
      if (metadata.getDescription().length() > 0) {
        // The separator comes from the system property, so the description follows the title after
        // one blank line.
        this.radio.trackInfoTitle = this.item.getTitle() + str + str + metadata.getDescription();
      } else {
        this.radio.trackInfoTitle = this.item.getTitle();
      }
      // For example, a non-zero status with 5 current and 4 unique listeners gives the online
      // label, then a line formatted with 5 and 4, then the peak, max and bitrate lines.
      this.radio.trackInfoShoutcast = ((metadata.getStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + str + this.radio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()) }) + str + this.radio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.getPeakListeners()) }) + str + this.radio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.getMaxListeners()) }) + str + this.radio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.getBitrate()) }));
    }
    else
    {
      this.radio.trackInfoTitle = this.item.getTitle();
      this.radio.trackInfoShoutcast = "";
    }
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    this.radio.fillTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.setTrackInfoVisible();
    this.radio.showDialog(2);
  }
}
