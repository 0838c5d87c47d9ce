package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

/**
 * Sets radio.showingTrackInfo to false when any button of the attached dialog is clicked. The
 * whichButton argument is ignored.
 */
final class Radio28691OkListener implements android.content.DialogInterface.OnClickListener {

	Radio28691OkListener(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		radio.showingTrackInfo = false;
	}

  private final Radio28691 radio;
}
