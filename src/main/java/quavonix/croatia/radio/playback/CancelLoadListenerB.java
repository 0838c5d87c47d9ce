/*
 * Cancel listener that, when the info task is pending, cancels it with interruption, clears the
 * pending task and the track-info item, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelLoadListenerB implements DialogInterface.OnCancelListener {

	final Radio28673 radio;

	CancelLoadListenerB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			Radio28673.clearPendingTask(radio);
			Radio28673.clearTrackInfoItem(radio);
			radio.removeDialog(3);
		}
	}
	
}
