/*
 * Receives stream metadata for an item on a Radio28704 activity and shows it in dialog 2. It
 * removes dialog 3, clears the pending item and fills the track info fields. It then refreshes the
 * views, sets mShowingTrackInfo and clears the task before showing the dialog.
 */
package quavonix.croatia.radio.playback;

final class MetadataDialogCallbackA implements StreamMetadataListener {

	final Radio28704 activity;
	final AudioItem item;

	MetadataDialogCallbackA(Radio28704 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		activity.removeDialog(3);
		Radio28704.clearPendingTrackItem(activity);

		// A null result and the shared empty instance, which is compared by reference, both take
		// the title-only branch with no listener block.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String NEW_LINE = System.getProperty("line.separator");
			// A non-empty description goes below the title after a blank line, giving title, two
			// separators, then description.
			if (metadata.getDescription().length() > 0) {
				activity.mTrackInfoTitle = item.getTitle()
						+ NEW_LINE + NEW_LINE
						+ metadata.getDescription();
			} else {
				activity.mTrackInfoTitle = item.getTitle();
			}

			StringBuilder builder = new StringBuilder();
			// A status of 0 reads as offline, and any other value reads as online. Each later line
			// adds one listener or bitrate figure, separated by the platform line separator.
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
			activity.mTrackInfoShoutcast = builder.toString();
		} else {
			activity.mTrackInfoTitle = item.getTitle();
			activity.mTrackInfoShoutcast = "";
		}
		// Artist, album and year are blank in both branches.
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoDescription = item.getDescription();

		Radio28704.updateTrackInfoViews(activity);
		activity.mShowingTrackInfo = true;
		Radio28704.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}

}
