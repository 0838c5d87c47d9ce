/*
 * Shows track info built only from the given playlist item. It removes dialog 3, resets track-info
 * state and flags, takes the title and description from the item, blanks artist, album, year and
 * stream text, refreshes the view, sets showingTrackInfo and shows dialog 2.
 */
package quavonix.croatia.radio.playback;

final class Radio28691FallbackTask implements Runnable {

	Radio28691FallbackTask(Radio28691 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio28691.resetTrackInfoState(radio);
		Radio28691.clearTrackInfoDialogFlags(radio);

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio28691.updateTrackInfoView(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

  private final Radio28691 radio;
  private final AudioItem item;
}
