package quavonix.croatia.radio.playback;

final class MetadataFetchCallbackB implements TrackInfoListener {

	final Radio28704 activity;
	final AudioItem item;

	MetadataFetchCallbackB(Radio28704 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Radio28704.hideProgress(activity);

		// The item's own title is used whatever the lookup returns; a null result just blanks
		// artist, album and year.
		activity.trackInfoTitle = item.getTitle();
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoLink = item.getLink();

		Radio28704.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio28704.savePosition(activity);
		activity.showDialog(2);
	}

}
