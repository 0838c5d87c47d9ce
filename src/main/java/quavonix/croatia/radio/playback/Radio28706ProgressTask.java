/*
 * Updates the elapsed time for the playback service and, while it plays, reposts
 * timeUpdateRunnable one second later, so updates repeat until playback stops. With a seek bar it
 * sets both the bar and the text. Without one, it calls shouldUpdateProgress first and posts on
 * timeCurrentView.
 */
package quavonix.croatia.radio.playback;

final class Radio28706ProgressTask implements Runnable {
	
	final Radio28706 radio;
	
    Radio28706ProgressTask(Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void run() {
      if (radio.audioService != null) {
        if (radio.seekBar != null) {
          int position = radio.audioService.getPosition();
          // A position of -1 shows "0:00", while the bar still receives -1.
          if (position != -1) {
            radio.seekBar.setProgress(position);
            radio.setElapsedTime(Radio28706.formatPosition(position));
          } else {
            radio.seekBar.setProgress(position);
            radio.setElapsedTime("0:00");
          }
          if (radio.audioService.isPlaying()) {
            radio.seekBar.postDelayed(radio.timeUpdateRunnable, 1000L);
          }
        } else {
          Radio28706.shouldUpdateProgress();
          int position = radio.audioService.getPosition();
          if (position != -1) {
            radio.setElapsedTime(Radio28706.formatPosition(position));
          } else {
            radio.setElapsedTime("0:00");
          }
          if (radio.audioService.isPlaying()) {
            radio.timeCurrentView.postDelayed(radio.timeUpdateRunnable, 1000L);
          }
        }
      }
    }
   
  }
