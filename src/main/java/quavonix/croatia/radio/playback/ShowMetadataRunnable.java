package quavonix.croatia.radio.playback;

final class ShowMetadataRunnable implements Runnable {

	final Radio28704 activity;
	final AudioItem item;

	ShowMetadataRunnable(Radio28704 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Radio28704.clearPendingTrackItem(activity);
		// The task is forgotten before the fields change, unlike the other callbacks, which do so
		// after updating the views.
		Radio28704.clearTrackInfoTask(activity);

		// Shows only title and description, with every looked-up field blanked.
		activity.mTrackInfoTitle = item.getTitle();
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.getDescription();

		Radio28704.updateTrackInfoViews(activity);
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}

}
