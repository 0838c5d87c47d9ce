/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no other
 * activity state is touched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable5 implements Runnable {

	final Radio28703 activity;

	TrackInfoErrorRunnable5(Radio28703 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
