/*
 * On cancel of its dialog, stops radio's pending track info task with cancel(true), refreshes the
 * track info views, hides the refresh progress and removes dialog 3; with no task, nothing
 * happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28694CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio28694 radio;

    Radio28694CancelTaskListener(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            Radio28694.refreshTrackInfoViews(this.radio);
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
