/*
 * Runnable bound to one item that removes dialog 3, clears the track-info item and the pending
 * task, fills the fields, and sets showingTrackInfo before showDialog(2).
 */
package quavonix.croatia.radio.playback;

/**
 * Shows dialog 2 with only the title and description, leaving all tag fields empty.
 */
final class ShowTrackTaskA implements Runnable {

	final Radio28672 radio;
	final AudioItem item;

	ShowTrackTaskA(Radio28672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio28672.clearTrackInfoItem(radio);
		// The pending task is cleared before the fields are filled, unlike the callbacks, which
		// clear it just before the dialog.
		Radio28672.clearPendingTask(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		// The scroll offset is reset so the new dialog opens at its top.
		Radio28672.resetTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
