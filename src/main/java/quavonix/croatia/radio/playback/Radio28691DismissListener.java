package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

/**
 * Sets radio.showingTrackInfo to false when the dialog it is attached to is cancelled. It does
 * nothing else.
 */
final class Radio28691DismissListener implements android.content.DialogInterface.OnCancelListener {

	Radio28691DismissListener(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}

  private final Radio28691 radio;
}
