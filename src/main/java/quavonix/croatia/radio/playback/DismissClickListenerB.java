/*
 * Dialog button listener that clears showingTrackInfo for any button id, marking the track-info
 * dialog as no longer shown.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissClickListenerB implements DialogInterface.OnClickListener {

	final Radio28673 radio;

	DismissClickListenerB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		radio.showingTrackInfo = false;
	}
	
}
