/*
 * Cancel listener that, when a track-info task is pending, cancels it with interruption, clears
 * the pending task and the track-info item, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelLoadListenerA implements DialogInterface.OnCancelListener {

	final Radio28672 radio;

	CancelLoadListenerA(Radio28672 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			Radio28672.clearPendingTask(radio);
			Radio28672.clearTrackInfoItem(radio);
			radio.removeDialog(3);
		}
	}
	
}
