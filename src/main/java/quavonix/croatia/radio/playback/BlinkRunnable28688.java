/*
 * Toggles the radio's time view between visible and invisible on each run, keyed on the dirty
 * flag, which it then inverts.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable28688 implements Runnable {
   final Radio28688 radio;

   BlinkRunnable28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      boolean hidden = false;
      if(radio.timeView != null) {
         if(radio.dirty) {
            radio.timeView.setVisibility(View.VISIBLE);
         } else {
            radio.timeView.setVisibility(View.INVISIBLE);
         }

         boolean toggled = hidden;
         if(!radio.dirty) {
            toggled = true;
         }

         // Storing the inverse makes successive runs alternate; while the view is null the flag is
         // left untouched.
         radio.dirty = toggled;
      }
   }
}
