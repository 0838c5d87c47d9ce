/*
 * One-second tick that pushes the service's playback position into Radio28707's seek bar and
 * current-time text. It reposts progressUpdater only while the service reports playing, so pausing
 * or stopping ends the loop and the screen must post it again to restart.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable8 implements Runnable {
    
    final Radio28707 radio;
    
    ProgressUpdateRunnable8(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        if (radio.audioService == null)
        {
            return;
        }

        if (radio.seekBar != null)
        {
            int position = radio.audioService.getPosition();
            
            // -1 means no position: the text shows 0:00 while the seek bar is still set to -1.
            if (position != -1)
            {
                radio.seekBar.setProgress(position);
                radio.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                radio.seekBar.setProgress(position);
                radio.setCurrentTime("0:00");
            }

            if (radio.audioService.isPlaying())
            {
                // Posting progressUpdater rather than this keeps the loop tied to the runnable
                // stored on the screen.
                radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            }
        }
        else
        {
            // With no seek bar the repost goes through currentTimeView, which must therefore be
            // non-null here.
            Radio28707.ensureListReady();
            int position = radio.audioService.getPosition();
            
            if (position != -1)
            {
                radio.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                radio.setCurrentTime("0:00");
            }

            if (radio.audioService.isPlaying())
            {
                radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
    
}
