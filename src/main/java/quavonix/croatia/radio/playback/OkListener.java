/*
 * Any click it receives clears showingTrackInfo on Radio28679; the button id is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class OkListener implements DialogInterface.OnClickListener {

	final Radio28679 radio;

	OkListener(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		radio.showingTrackInfo = false;
	}
	
}
