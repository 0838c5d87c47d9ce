/*
 * Toggles the radio's timeCurrentView between visible and invisible on each run, keyed on
 * flagUnused, which it then inverts.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable28689 implements Runnable {
   final Radio28689 radio;

   BlinkRunnable28689(Radio28689 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      boolean hidden = false;
      if(radio.timeCurrentView != null) {
         if(radio.flagUnused) {
            radio.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            radio.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         boolean toggled = hidden;
         if(!radio.flagUnused) {
            toggled = true;
         }

         // Storing the inverse makes successive runs alternate, for example true then false then
         // true; while the view is null the flag is left untouched.
         radio.flagUnused = toggled;
      }
   }
}
