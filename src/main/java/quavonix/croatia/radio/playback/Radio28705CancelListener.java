/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag, so the activity records that
 * track info is no longer on screen.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28705CancelListener implements DialogInterface.OnCancelListener {

	final Radio28705 radio;
	
	Radio28705CancelListener(final Radio28705 radio) {
	      this.radio = radio;
	    }
	
	  @Override
	  public final void onCancel(final DialogInterface di) {
	    radio.showingTrackInfo = false;
	  }
	
}
