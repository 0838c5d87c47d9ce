/*
 * Blinks the current-time view: each run shows it (0 is VISIBLE) when hasPendingAction is true,
 * hides it (4 is INVISIBLE) otherwise, then inverts the flag. Does nothing while the view is null.
 */
package quavonix.croatia.radio.playback;

final class BlinkRunnable3 implements Runnable {

    final Radio28682 activity;

    BlinkRunnable3(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.hasPendingAction) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            activity.hasPendingAction = !activity.hasPendingAction;
        }
    }
}
