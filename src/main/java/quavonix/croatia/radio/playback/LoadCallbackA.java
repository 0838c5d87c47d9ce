package quavonix.croatia.radio.playback;

/**
 * Fills the track info fields from a live stream's SHOUTcast status and opens dialog 2, closing
 * the loading dialog 3. Without a status (the empty metadata) only the title and description show.
 */
final class LoadCallbackA implements StreamMetadataListener {

	final Radio28672 radio;
	final AudioItem item;

	LoadCallbackA(Radio28672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		radio.removeDialog(3);
		Radio28672.clearTrackInfoItem(radio);
		// The title is set first and is then extended by the stream's description.
		radio.trackInfoTitle = item.getTitle();
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			// The song the stream is playing goes under the station's title.
			if (metadata.getDescription().length() > 0) {
				// A title T and a description D give T, an empty line, then D.
				radio.trackInfoTitle += newline + newline + metadata.getDescription();
			}
			String status = radio.getString((metadata.getStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Five lines: status, current and unique listeners, peak, max and bitrate. No
			// separator follows the last line.
			radio.trackInfoShoutcast = status + newline
					+ radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
					+ radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
					+ radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
					+ radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else {
			radio.trackInfoShoutcast = "";
		}
		// Stream metadata has no tags, so these are cleared on every call.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		Radio28672.resetTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		// The pending task is cleared before dialog 2 opens.
		Radio28672.clearPendingTask(radio);
		radio.showDialog(2);
	}
}
