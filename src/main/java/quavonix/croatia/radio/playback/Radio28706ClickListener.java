/*
 * Any dialog button click, whatever which holds, clears the activity's showingTrackInfo flag, the
 * same effect as cancelling.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28706ClickListener implements DialogInterface.OnClickListener {
	
	final Radio28706 radio;
	
    Radio28706ClickListener(Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
      radio.showingTrackInfo = false;
    }
   
  }
