/*
 * Shows track info using only the item's own title and description. It closes dialog 3 and the
 * progress, blanks the other fields, then opens dialog 2.
 */
package quavonix.croatia.radio.playback;

final class DefaultTrackRunnable implements Runnable {
	final Radio28696 radio;
	final AudioItem item;

	DefaultTrackRunnable(Radio28696 r, AudioItem s) {
		radio = r;
		item = s;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
