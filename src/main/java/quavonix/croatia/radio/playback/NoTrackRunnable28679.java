/*
 * Closes dialog 3 on Radio28679 and shows the unable_to_get_track_info string as a long toast.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class NoTrackRunnable28679 implements Runnable {

	final Radio28679 radio;

	NoTrackRunnable28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
