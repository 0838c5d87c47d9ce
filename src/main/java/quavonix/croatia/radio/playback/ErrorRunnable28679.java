/*
 * Ends a Radio28679 track info load by closing loading dialog 3, clearing the pending track and
 * info task, and opening dialog 2.
 */
package quavonix.croatia.radio.playback;

/**
 * Shows dialog 2 with only the title and description, leaving all tag fields empty.
 */
final class ErrorRunnable28679 implements Runnable {

	final Radio28679 radio;
	final AudioItem item;

	ErrorRunnable28679(Radio28679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.pendingTrack = null;
		radio.infoTask = null;
		radio.trackTitle = item.getTitle();
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		// The scroll is reset so the new info opens at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
