/*
 * Updates the elapsed-time text and the seek bar from the playback service's position, then
 * reposts itself every second while the service is playing, so the loop ends once playback stops.
 * With no seek bar it refreshes only the time text and posts on the current-time view instead.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable4 implements Runnable {
    final Radio28690 radio_loc;

    ProgressUpdateRunnable4( Radio28690 radio ) {
        radio_loc = radio;
    }

    @Override
    public final void run() {
        if ( radio_loc.audioService == null ) {
            return;
        }

        if ( radio_loc.seekBar != null ) {
            int duration = radio_loc.audioService.getPosition();
            // A position of -1 is passed to the bar as it is, and the text shows 0:00 in place of
            // a formatted time.
            if ( duration != -1 ) {
                radio_loc.seekBar.setProgress( duration );
                
                radio_loc.setElapsedTime( TimeFormatter.format( duration ) );
            }
            else {
                radio_loc.seekBar.setProgress( duration );
                radio_loc.setElapsedTime( "0:00" );
            }

            if ( radio_loc.audioService.isPlaying() ) {
                radio_loc.seekBar.postDelayed( radio_loc.positionUpdater, 1000 );
            }
        }
        else {
            Radio28690.showsElapsedTime();

            int duration = radio_loc.audioService.getPosition();
            if ( duration != -1 ) {
                radio_loc.setElapsedTime( TimeFormatter.format( duration ) );
            }
            else {
                radio_loc.setElapsedTime( "0:00" );
            }

            if ( radio_loc.audioService.isPlaying() ) {
                radio_loc.currentTimeView.postDelayed( radio_loc.positionUpdater, 1000 );
            }
        }
    }
}
