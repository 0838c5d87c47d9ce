/*
 * Dialog cancel listener that clears showingTrackInfo, so the screen no longer records the
 * track-info dialog as shown.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissCancelListenerB implements DialogInterface.OnCancelListener {

	final Radio28673 radio;

	DismissCancelListenerB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
	
}
