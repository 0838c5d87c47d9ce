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
		Radio28704.hideProgress(activity);

		// Metadata equal to the shared empty instance is treated like null: title only, no server
		// details.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String NEW_LINE = System.getProperty("line.separator");
			// A stream name, when present, goes under the title after one blank line.
			if (metadata.getName().length() > 0) {
				activity.trackInfoTitle = item.getTitle()
						+ NEW_LINE + NEW_LINE
						+ metadata.getName();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			StringBuilder builder = new StringBuilder();
			// Any nonzero status counts as online.
			builder.append(metadata.getStatus() != 0 ? activity
					.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline));
			builder.append(NEW_LINE);
			builder.append(activity.getString(
					R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getTotalListeners()));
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
		// Stream metadata carries no artist, album or year, so these are always cleared here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoLink = item.getLink();

		Radio28704.updateTrackInfoViews(activity);
		// The flag is set before the dialog opens so the cancel and click listeners can clear it.
		activity.showingTrackInfo = true;
		Radio28704.savePosition(activity);
		activity.showDialog(2);
	}

}
