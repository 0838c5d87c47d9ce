/*
 * Clears Radio28679's showingTrackInfo flag when the dialog it is set on is cancelled, as by the
 * back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener28679 implements DialogInterface.OnCancelListener {

	final Radio28679 radio;

	TrackInfoCancelListener28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
	
}
