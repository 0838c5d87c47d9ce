/*
 * When the dialog is cancelled, interrupts any running track-info task and resets the UI. It
 * refreshes playback controls, hides progress and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener28698 implements DialogInterface.OnCancelListener {
    final Radio28698 radio;

    CancelTaskListener28698(Radio28698 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task running, cancelling does nothing.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.updatePlaybackUi();
            radio.hideRefreshProgress();
            radio.removeDialog(3);
        }
    }
}
