/*
 * Blinks the activity's timeView: each run shows or hides it according to resumed, then inverts
 * that flag so the next run does the opposite.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class Radio28705BlinkTask implements Runnable {
   
	final Radio28705 radio;
	
    Radio28705BlinkTask(final Radio28705 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void run() {
      if (radio.timeView != null) {
        if (radio.resumed) {
          radio.timeView.setVisibility(View.VISIBLE);
        } else {
          radio.timeView.setVisibility(View.INVISIBLE);
        }
        radio.resumed = !radio.resumed ? true : false;
      }
    }
   
  }
