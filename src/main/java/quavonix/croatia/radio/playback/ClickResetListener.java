/*
 * Clears showingTrackInfo when any button of its dialog is clicked.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickResetListener implements DialogInterface.OnClickListener {
	final Radio28696 radio;

	ClickResetListener(Radio28696 r) {
		radio = r;
	}

	@Override
	public void onClick(DialogInterface di, int which) {
		radio.showingTrackInfo = false;
	}
}
