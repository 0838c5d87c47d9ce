/*
 * Fills track-info fields from a fetched result and the item, then opens dialog 2. Artist, album
 * and year come from the result; Shoutcast text is always blanked.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio28696 radio;
	final AudioItem item;

	TrackInfoCallback(Radio28696 r, AudioItem y) {
		radio = r;
		item = y;
	}

	@Override
	public void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank.
		if (track != null) {
			radio.trackInfoArtist = track.getArtist();
			radio.trackInfoAlbum = track.getAlbum();
			radio.trackInfoYear = track.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
