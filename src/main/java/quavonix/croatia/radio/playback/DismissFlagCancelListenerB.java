/*
 * Cancelling the dialog, for example with the back key, clears mShowingTrackInfo just as a button
 * click does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissFlagCancelListenerB implements DialogInterface.OnCancelListener {

	final Radio28704 activity;

	DismissFlagCancelListenerB(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.mShowingTrackInfo = false;
	}

}
