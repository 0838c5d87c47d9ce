/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelResetListener2 implements DialogInterface.OnCancelListener {
	final Radio28696 radio;

	CancelResetListener2(Radio28696 r) {
		radio = r;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		radio.showingTrackInfo = false;
	}
}
