/*
 * Turns stream metadata for one item into the text of the track-info dialog. It removes dialog 3
 * and resets state. It then builds a title and a listener-status block when real metadata arrived,
 * or falls back to the bare item title. It fills the description from the item, updates the view,
 * sets showingTrackInfo, clears the dialog flags and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class Radio28691StreamInfoListener implements StreamMetadataListener {

  Radio28691StreamInfoListener(Radio28691 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

	@Override
	public final void onMetadata(StreamMetadata metadata) {
    radio.removeDialog(3);
    Radio28691.resetTrackInfoState(radio);

    // Null and the StreamMetadata.empty() instance both count as no metadata. The second check
    // compares by reference, not by equals.
    if(metadata != null && metadata != StreamMetadata.empty()) {
      String newLine = System.getProperty("line.separator");

      StringBuffer shoutcast = new StringBuffer();

      String title;
      // A non-empty stream description goes under the item title after a blank line, for example
      // "Title", two line separators, then "Desc".
      if(metadata.getDescription().length() > 0) {
        title = item.getTitle() + newLine + newLine + metadata.getDescription();
      } else {
        title = item.getTitle();
      }

      // The block lists online or offline status (any non-zero status counts as online), then
      // current and unique listeners, peak, maximum and bitrate. The lines are joined by the
      // platform line separator, with none after the last line.
      shoutcast.append( metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online ) : radio.getString(R.string.metadata_status_offline)).append(newLine);
      shoutcast.append(radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newLine);
      shoutcast.append(radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newLine);
      shoutcast.append(radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newLine);
      shoutcast.append(radio.getString(R.string.metadata_bitrate, metadata.getBitrate()));

      radio.trackInfoTitle = title;
      radio.trackInfoShoutcast = shoutcast.toString();
    } else {
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoShoutcast = "";
    }

    // Stream metadata carries no artist, album or year, so these fields are blanked.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.getDescription();

    Radio28691.updateTrackInfoView(radio);

    radio.showingTrackInfo = true;
    Radio28691.clearTrackInfoDialogFlags(radio);
    radio.showDialog(2);
	}

  private final Radio28691 radio;
  private final AudioItem item;
}
