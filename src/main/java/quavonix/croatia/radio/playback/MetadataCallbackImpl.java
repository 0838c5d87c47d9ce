/*
 * Receives stream metadata for one item, fills the screen's track-info fields from it and the
 * item, and shows dialog 2. Dialog 3 and the track-info item are cleared first, and the pending
 * task is cleared only after the fields are set, just before the dialog opens.
 */
package quavonix.croatia.radio.playback;

final class MetadataCallbackImpl implements StreamMetadataListener {

	final Radio28673 radio;
	final AudioItem item;

	MetadataCallbackImpl(Radio28673 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata info) {
		radio.removeDialog(3);
		Radio28673.clearTrackInfoItem(radio);
		// A null result and the StreamMetadata.empty() instance, compared by identity, both count
		// as no metadata, which leaves a bare title and empty stream text.
		if (info != null && info != StreamMetadata.empty()) {
			String NL = System.getProperty("line.separator");
			// A non-empty description goes after a blank line: the title, two line separators,
			// then the description.
			if (info.getDescription().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + NL + NL + info.getDescription();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder str = new StringBuilder();
			// Any status other than 0 counts as online.
			if (info.getStatus() != 0) {
				str.append(radio.getString(R.string.metadata_status_online));
			} else {
				str.append(radio.getString(R.string.metadata_status_offline));
			}
			str.append(NL);
			str.append(radio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
			str.append(NL);
			str.append(radio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
			str.append(NL);
			str.append(radio.getString(R.string.metadata_max_listeners, info.getMaxListeners()));
			str.append(NL);
			str.append(radio.getString(R.string.metadata_bitrate, info.getBitrate()));
			radio.trackInfoShoutcast = str.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Tag fields stay blank for a stream, and the description always comes from the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();

		Radio28673.resetTrackInfoScrollY(radio);

		// The flag is set before showDialog(2) so the dialog is recorded as shown when it opens.
		radio.showingTrackInfo = true;
		Radio28673.clearPendingTask(radio);
		radio.showDialog(2);
	}
	
}
