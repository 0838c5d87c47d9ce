/*
 * Refreshes the playback position display once a second while the service plays. Each run writes
 * the position to the seek bar when one exists and to the time text, then reposts itself after
 * 1000 ms. Once playback stops the chain ends on the next run, so it must be posted again to
 * resume updates.
 */
package quavonix.croatia.radio.playback;

final class PositionUpdater28689 implements Runnable {
   final Radio28689 radio;

   PositionUpdater28689(Radio28689 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      if(radio.audioService != null) {
         int position;
         if(radio.seekBar != null) {
            position = radio.audioService.getPosition();
            // A position of -1 is shown as 0:00 instead of being formatted.
            if(position != -1) {
               radio.seekBar.setProgress(position);
               radio.setTimeText(TimeFormatter.format(position));
            } else {
               radio.seekBar.setProgress(position);
               radio.setTimeText("0:00");
            }

            if(radio.audioService.isPlaying()) {
               radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
            }
         } else {
            // Without a seek bar the repost goes through timeCurrentView, so that view must be
            // non-null here.
            Radio28689 activity = radio;
            Radio28689.showsElapsedTime();
            position = radio.audioService.getPosition();
            if(position != -1) {
               radio.setTimeText(TimeFormatter.format(position));
            } else {
               radio.setTimeText("0:00");
            }

            if(radio.audioService.isPlaying()) {
               radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
            }
         }
      }
   }
}
