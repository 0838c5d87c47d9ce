/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class Radio28705ErrorTask implements Runnable {
   
	 final Radio28705 radio;
	
	Radio28705ErrorTask(final Radio28705 radio) {
	  this.radio = radio;
	}
	 
    @Override
    public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
    
  }
