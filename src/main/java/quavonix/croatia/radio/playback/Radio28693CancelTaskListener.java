/*
 * On cancel of its dialog, stops radio's pending track info task with cancel(true), refreshes the
 * track info views, hides the refresh progress and removes dialog 3; with no task, nothing
 * happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28693CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio28693 radio;

    Radio28693CancelTaskListener(final Radio28693 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            Radio28693.refreshTrackInfoViews(this.radio);
            this.radio.hideRefreshProgress();
            this.radio.removeDialog(3);
        }
    }
}
