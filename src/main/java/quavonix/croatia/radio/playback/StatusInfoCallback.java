/*
 * Turns stream metadata for an item into the activity's track-info fields, then opens dialog 2.
 * Valid metadata gives a title with the stream description after a blank line. It also builds a
 * status block, one entry per line: online or offline, current and unique listeners, peak, maximum
 * and bitrate. Null or the empty marker leaves just the item title and no status block. Artist,
 * album and year are always blanked.
 */
package quavonix.croatia.radio.playback;

final class StatusInfoCallback implements StreamMetadataListener {
	final Radio28698 radio;
	final AudioItem item;

	StatusInfoCallback(Radio28698 r, AudioItem s) {
		radio = r;
		item = s;
	}

	@Override
	public void onMetadata(StreamMetadata info) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// Compared by identity with StreamMetadata.empty(), so only that exact instance counts as
		// empty.
		if (info != null && info != StreamMetadata.empty()) {
			String line = System.getProperty("line.separator");
			// An empty description keeps the plain title rather than adding two trailing
			// separators.
			if (info.getDescription().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + line + line
						+ info.getDescription();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder text = new StringBuilder();

			int status = info.getStatus();
			// Any nonzero status reads as online; only 0 reads as offline.
			text.append(status != 0 ? radio
					.getString(R.string.metadata_status_online)
					: radio.getString(R.string.metadata_status_offline));
			text.append(line);

			text.append(radio.getString(R.string.metadata_current_listeners,
					info.getCurrentListeners(), info.getUniqueListeners()));
			text.append(line);

			text.append(radio.getString(R.string.metadata_peak_listeners,
					info.getPeakListeners()));
			text.append(line);

			text.append(radio.getString(R.string.metadata_max_listeners,
					info.getMaxListeners()));
			text.append(line);

			text.append(radio.getString(R.string.metadata_bitrate,
					info.getBitrate()));

			radio.trackInfoShoutcast = text.toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
