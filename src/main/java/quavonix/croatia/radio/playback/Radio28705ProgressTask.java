/*
 * Updates the elapsed time for the playback service and, while it plays, reposts positionUpdater
 * one second later so the update repeats. With a seek bar it sets both the bar and the time text.
 * Without one, it first calls syncServiceState and posts on timeView instead.
 */
package quavonix.croatia.radio.playback;

final class Radio28705ProgressTask implements Runnable {
	
	final Radio28705 radio;
	
    Radio28705ProgressTask(final Radio28705 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void run() {
      if (radio.audioService != null) {
        if (radio.seekBar != null) {
          int position = radio.audioService.getPosition();
          // A position of -1 shows "0:00", though the bar itself still receives -1.
          if (position != -1) {
            radio.seekBar.setProgress(position);
            radio.setTimeText(TimeFormatter.format(position));
          } else {
            radio.seekBar.setProgress(position);
            radio.setTimeText("0:00");
          }
          if (radio.audioService.isPlaying()) {
            radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
          }
        } else {
          radio.syncServiceState();
          int position = radio.audioService.getPosition();
          if (position != -1) {
            radio.setTimeText(TimeFormatter.format(position));
          } else {
            radio.setTimeText("0:00");
          }
          if (radio.audioService.isPlaying()) {
            radio.timeView.postDelayed(radio.positionUpdater, 1000L);
          }
        }
      }
    }
   
  }
