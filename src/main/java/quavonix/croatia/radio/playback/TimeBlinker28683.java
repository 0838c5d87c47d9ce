/*
 * Each run shows or hides Radio28683's timeText (0 is VISIBLE, 4 INVISIBLE) and flips
 * expandOnResume, which picks the next state; with no timeText it does nothing.
 */
package quavonix.croatia.radio.playback;

final class TimeBlinker28683 implements Runnable {

    final Radio28683 activity;

    TimeBlinker28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void run() {
        if (activity.timeText != null) {
            if (activity.expandOnResume) {
                activity.timeText.setVisibility(0);
            } else {
                activity.timeText.setVisibility(4);
            }
            activity.expandOnResume = !activity.expandOnResume;
        }
    }
}
