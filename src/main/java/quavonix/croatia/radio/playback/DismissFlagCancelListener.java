/*
 * Cancelling the dialog, for example with the back key, clears showingTrackInfo just as a button
 * click does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {

	final Radio28703 activity;

	DismissFlagCancelListener(Radio28703 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}

}
