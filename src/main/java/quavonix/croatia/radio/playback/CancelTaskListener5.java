/*
 * When the dialog is cancelled, interrupts the current task and resets the UI. It refreshes
 * playback, hides progress and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener5 implements DialogInterface.OnCancelListener {
    final Radio28696 radio;

	CancelTaskListener5(Radio28696 r) {
        radio = r;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (radio.currentTask != null) {
			radio.currentTask.cancel(true);
			radio.updatePlaybackUi();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}
