package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

/**
 * Cancels the running track info task when the loading dialog is cancelled, and closes dialog 3.
 */
final class ProgressCancelListener28679 implements DialogInterface.OnCancelListener {

	final Radio28679 radio;

	ProgressCancelListener28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// With no pending task nothing happens, and dialog 3 is left alone.
		if (radio.infoTask != null) {
			// Both references are cleared after cancelling, so a later cancel finds no task and
			// does nothing.
			radio.infoTask.cancel(true);
			radio.infoTask = null;
			radio.pendingTrack = null;
			radio.removeDialog(3);
		}
	}
}
