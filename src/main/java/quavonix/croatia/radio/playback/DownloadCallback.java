package quavonix.croatia.radio.playback;

/**
 * Fills the track info fields from a live stream's SHOUTcast status and opens dialog 2, closing
 * the loading dialog 3. Without a status (the empty metadata) only the title and description show.
 */
final class DownloadCallback implements StreamMetadataListener {

	final Radio28679 radio;
	final AudioItem item;

	DownloadCallback(Radio28679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		// removeDialog also drops the saved dialog, so dialog 3 is built fresh the next time it is
		// shown.
		radio.removeDialog(3);
		radio.pendingTrack = null;
		radio.trackTitle = item.getTitle();
		// Compared by identity with the shared empty instance, so another object with no data
		// counts as real metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			// The song the stream is playing goes under the station's title.
			if (metadata.getDescription().length() > 0) {
				radio.trackTitle += newline + newline + metadata.getDescription();
			}
			// Any non-zero status reads as online.
			String status = radio.getString((metadata.getStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			radio.trackShoutcast = status + newline
					+ radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
					+ radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
					+ radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
					+ radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else {
			radio.trackShoutcast = "";
		}
		// Fields a stream does not provide are blanked, so values from an earlier track do not
		// show.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.getDescription();
		// Reset so the info dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.infoTask = null;
		radio.showDialog(2);
	}
}
