/*
 * Fills the screen's track info fields from stream metadata and opens dialog 2. Dialog 3 is
 * removed and the old values are cleared first, then the title, listener statistics and
 * description are set before the dialog is requested.
 */
package quavonix.croatia.radio.playback;

final class Radio28699MetadataCallback
  implements StreamMetadataListener
{
  final Radio28699 radio;
  final AudioItem item;
  
  Radio28699MetadataCallback(Radio28699 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.radio.removeDialog(3);
    Radio28699.clearTrackInfo(this.radio);
    // This is a reference comparison, so only the exact instance returned by
    // StreamMetadata.empty() counts as empty; null also takes the plain-title branch.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String str = System.getProperty("line.separator");
      if (metadata.getDescription().length() > 0) {
        // For example, title T with description D gives T, a blank line, then D.
        this.radio.trackInfoTitle = this.item.getTitle() + str + str + metadata.getDescription();
      } else {
        this.radio.trackInfoTitle = this.item.getTitle();
      }
      // A status of 0 reads as offline and any other value as online. The current and unique
      // listeners, peak, max and bitrate lines follow, one per line, each from a format resource.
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
    Radio28699.prepareTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    Radio28699.resetTrackInfoState(this.radio);
    this.radio.showDialog(2);
  }
}
