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
		Radio28704.hideProgress(activity);
		// The position is saved before the fields change, unlike the other callbacks, which save
		// after updating the views.
		Radio28704.savePosition(activity);

		// Shows only title and link, with every looked-up field blanked.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoLink = item.getLink();

		Radio28704.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
