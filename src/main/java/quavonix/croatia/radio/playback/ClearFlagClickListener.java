/*
 * Any button click on the dialog, whatever its which value, clears the activity's showingTrackInfo
 * flag.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {

	final Radio28703 activity;

	ClearFlagClickListener(Radio28703 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}

}
