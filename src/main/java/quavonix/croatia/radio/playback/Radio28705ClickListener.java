/*
 * Any dialog button click, whatever its which value, clears the activity's showingTrackInfo flag,
 * just as cancelling does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28705ClickListener implements DialogInterface.OnClickListener {

	final Radio28705 radio;
	
	Radio28705ClickListener(final Radio28705 radio) {
	  this.radio = radio;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	  radio.showingTrackInfo = false;
	}
	
}
