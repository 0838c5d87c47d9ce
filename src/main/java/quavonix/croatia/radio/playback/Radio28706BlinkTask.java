/*
 * Blinks the activity's timeCurrentView: each run shows or hides it according to resumed, then
 * inverts that flag, so consecutive runs alternate; nothing happens while the view is null.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class Radio28706BlinkTask implements Runnable {
   
final Radio28706 radio;
	
    Radio28706BlinkTask(final Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void run() {
      if (radio.timeCurrentView != null) {
        if (radio.resumed) {
          radio.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          radio.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        radio.resumed = !radio.resumed ? true : false;
      }
    }
   
  }
