/*
 * Each run toggles Radio28687's timeCurrentView between visible and invisible, with
 * beginningPlayback as the blink phase, then flips that phase. The task never reposts itself, so
 * something else must schedule repeated runs.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

/**
 * Handler used to blink the indicator view
 */
final class IndicatorBlinker implements Runnable {

    private final Radio28687 parentActivity;

    IndicatorBlinker(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void run() {
        // With no view, the phase is left unchanged.
        if (parentActivity.timeCurrentView != null) {
            if (parentActivity.beginningPlayback) {
                parentActivity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                parentActivity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            parentActivity.beginningPlayback = !parentActivity.beginningPlayback;
        }
    }

}
