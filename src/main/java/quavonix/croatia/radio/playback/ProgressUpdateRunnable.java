/*
 * Updates Radio28676's playback position display from the audio service. It reposts
 * radio.progressUpdater every 1000 ms while the service reports playing, so the chain ends once
 * playback stops. With a seek bar it sets both progress and time text; without one it sets only
 * the time text and posts through timeView.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable
    implements Runnable
{

    ProgressUpdateRunnable(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void run()
    {
        if(radio.audioService != null)
        {
            if(radio.seekBar != null)
            {
                int i = radio.audioService.getPosition();
                // A position of -1 is still passed to the seek bar unchanged, but the time shows
                // as 0:00 instead of being formatted.
                if(i != -1)
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText(TimeFormatter.format(i));
                } else
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText("0:00");
                }
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            } else
            {
                Radio28676.ensureStarted();
                int j = radio.audioService.getPosition();
                if(j != -1)
                    radio.setTimeText(TimeFormatter.format(j));
                else
                    radio.setTimeText("0:00");
                if(radio.audioService.isPlaying())
                    radio.timeView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }

    final Radio28676 radio;
}
