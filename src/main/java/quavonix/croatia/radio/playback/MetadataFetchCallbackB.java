/*
 * Fills a Radio28704 activity's track info fields from looked-up tag data for an item, then shows
 * dialog 2 after removing dialog 3 and clearing the pending item.
 */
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
		Radio28704.clearPendingTrackItem(activity);

		activity.mTrackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year empty instead of failing. The stream block
		// is always empty here.
		if (info != null) {
			activity.mTrackInfoArtist = info.getArtist();
			activity.mTrackInfoAlbum = info.getAlbum();
			activity.mTrackInfoYear = info.getYear();
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.getDescription();

		Radio28704.updateTrackInfoViews(activity);
		activity.mShowingTrackInfo = true;
		Radio28704.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}

}
