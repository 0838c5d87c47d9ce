/*
 * Turns stream metadata for an item into the track info dialog. It removes dialog 3, builds the
 * title and a status block from the metadata, blanks artist, album and year, and shows dialog 2
 * with showingTrackInfo set.
 */
package quavonix.croatia.radio.playback;

final class Radio28706StreamInfoCallback implements StreamMetadataListener {

	final Radio28706 radio;
	final AudioItem item;
	
	 Radio28706StreamInfoCallback(final Radio28706 radio, final AudioItem item) {
	      this.radio = radio;
	      this.item = item;
	    }
	
	  @Override
	  public final void onMetadata(final StreamMetadata info) {
	    radio.removeDialog(3);
	    Radio28706.clearPendingTrackInfoItem(radio);
	    // Only null, or the very instance StreamMetadata.empty() returns (compared by identity),
	    // falls back to the plain title with no status block.
	    if (info != null && info != StreamMetadata.empty()) {
	      String crlf = System.getProperty("line.separator");
	      // A non-empty description is appended after a blank line; with a "\n" separator, title
	      // "A" and description "B" give "A\n\nB".
	      if (info.getDescription().length() > 0) {
	        radio.trackInfoTitle = item.getTitle() + crlf + crlf
	            + info.getDescription();
	      } else {
	        radio.trackInfoTitle = item.getTitle();
	      }
	      int status = info.getStatus();
	      // Any non-zero status counts as online.
	      String online = status != 0 ? radio.getString(R.string.metadata_status_online)
	          : radio.getString(R.string.metadata_status_offline);
	      // Five lines joined by the separator, with no trailing one: status, current and unique
	      // listeners, peak, max, then bitrate.
	      radio.trackInfoShoutcast = online
	          + crlf
	          + radio.getString(R.string.metadata_current_listeners,
	              info.getCurrentListeners(), info.getUniqueListeners())
	          + crlf
	          + radio.getString(R.string.metadata_peak_listeners,
	              info.getPeakListeners())
	          + crlf
	          + radio.getString(R.string.metadata_max_listeners,
	              info.getMaxListeners()) + crlf
	          + radio.getString(R.string.metadata_bitrate, info.getBitrate());
	    } else {
	      radio.trackInfoTitle = item.getTitle();
	      radio.trackInfoShoutcast = "";
	    }
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoDescription = item.getDescription();
	    Radio28706.resetTrackInfoScrollY(radio);
	    radio.showingTrackInfo = true;
	    Radio28706.clearTrackInfoTask(radio);
	    radio.showDialog(2);
	  }
	
}
