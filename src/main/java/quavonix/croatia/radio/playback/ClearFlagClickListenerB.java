/*
 * A click on any dialog button, whatever its which value, clears the activity's mShowingTrackInfo
 * flag.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClearFlagClickListenerB implements DialogInterface.OnClickListener {

	final Radio28704 activity;

	ClearFlagClickListenerB(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.mShowingTrackInfo = false;
	}

}
