/*
 * Refreshes the radio screen's position display from its audio service once a second while
 * playback continues. A run with no service does nothing and ends the chain. Otherwise it reads
 * the position once and writes it to the seek bar, if there is one, and to the time text. While
 * the service still reports playing, it posts the activity's progressUpdater again one second
 * later, on the seek bar or else on the time text view.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdater28683 implements Runnable {

    final Radio28683 activity;

    ProgressUpdater28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void run() {
        if (activity.audioService == null) {
            return;
        }
        if (activity.seekBar != null) {
            int i = activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar as is, but the text falls back to 0:00.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setTimeText(TimeFormatter.format(i));
            } else {
                activity.seekBar.setProgress(i);
                activity.setTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        } else {
            // Without a seek bar only the time text is updated.
            int i = activity.audioService.getPosition();
            if (i != -1) {
                activity.setTimeText(TimeFormatter.format(i));
            } else {
                activity.setTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.timeText.postDelayed(activity.progressUpdater, 1000L);
                return;
            }
        }
    }
}
