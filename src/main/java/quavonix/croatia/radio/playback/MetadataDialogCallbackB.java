/*
 * Receives stream metadata for an item on a Radio28705 activity and shows it in dialog 2. It
 * removes dialog 3, clears the pending item and fills the track info fields. It then refreshes the
 * display, sets showingTrackInfo and calls prepareTrackInfo before showing the dialog.
 */
package quavonix.croatia.radio.playback;

final class MetadataDialogCallbackB implements StreamMetadataListener {

	final Radio28705 activity;
	final AudioItem item;

	MetadataDialogCallbackB(Radio28705 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		activity.removeDialog(3);
		Radio28705.clearPendingTrackItem(activity);

		// Null and the shared empty instance, compared by reference, both take the title-only
		// branch with an empty stream block.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String NEW_LINE = System.getProperty("line.separator");
			// A non-empty description goes below the title after a blank line: title, two
			// separators, then description.
			if (metadata.getDescription().length() > 0) {
				activity.trackInfoTitle = item.getTitle()
						+ NEW_LINE + NEW_LINE
						+ metadata.getDescription();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			StringBuilder builder = new StringBuilder();
			// A status of 0 reads as offline and any other value as online. Each later line adds
			// one listener count or the bitrate, separated by the line separator.
			builder.append(metadata.getStatus() != 0 ? activity
					.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline));
			builder.append(NEW_LINE);
			builder.append(activity.getString(
					R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners()));
			builder.append(NEW_LINE);
			builder.append(activity.getString(R.string.metadata_peak_listeners,
					metadata.getPeakListeners()));
			builder.append(NEW_LINE);
			builder.append(activity.getString(R.string.metadata_max_listeners,
					metadata.getMaxListeners()));
			builder.append(NEW_LINE);
			builder.append(activity.getString(R.string.metadata_bitrate,
					metadata.getBitrate()));
			activity.trackInfoShoutcast = builder.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year end up blank whichever branch ran.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();

		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}

}
