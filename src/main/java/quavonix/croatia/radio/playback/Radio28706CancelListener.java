/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag, marking track info as no
 * longer on screen.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28706CancelListener implements DialogInterface.OnCancelListener {
	
	final Radio28706 radio;
	
    Radio28706CancelListener(Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
      radio.showingTrackInfo = false;
    }
  }
