/*
 * Receives track tags for one item and shows dialog 2 with them. The title and description always
 * come from the item, and the stream text is always empty.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallbackA implements TrackInfoListener {

	final Radio28672 radio;
	final AudioItem item;

	TrackInfoCallbackA(Radio28672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio28672.clearTrackInfoItem(radio);
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio28672.resetTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;
		// The pending task is cleared only after the fields and flag are set, right before the
		// dialog opens.
		Radio28672.clearPendingTask(radio);
		radio.showDialog(2);
	}
	
}
