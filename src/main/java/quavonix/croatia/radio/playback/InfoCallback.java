/*
 * Takes the tag lookup result for one Radio28679 item, replaces the screen's track info fields
 * with it, and opens dialog 2.
 */
package quavonix.croatia.radio.playback;

/**
 * Fills the track info fields from a file's tags and opens dialog 2, closing the loading dialog 3.
 */
final class InfoCallback implements TrackInfoListener {

	final Radio28679 radio;
	final AudioItem item;

	InfoCallback(Radio28679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.pendingTrack = null;
		radio.trackTitle = item.getTitle();
		if (info != null) {
			radio.trackArtist = info.getArtist();
			radio.trackAlbum = info.getAlbum();
			radio.trackYear = info.getYear();
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// File tags carry no stream status, so the SHOUTcast field is cleared.
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		// The info task is cleared before dialog 2 opens.
		radio.infoTask = null;
		radio.showDialog(2);
	}
	
}
