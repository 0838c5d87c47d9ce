package quavonix.croatia.radio.playback;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class Radio28691UnableInfoTask implements Runnable {

  Radio28691UnableInfoTask(Radio28691 radio) {
    this.radio = radio;
  }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

  private final Radio28691 radio;
}
