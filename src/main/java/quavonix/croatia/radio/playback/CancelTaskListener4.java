/*
 * When the dialog is cancelled and a track info task is outstanding, interrupts that task, clears
 * the task and item references, then removes dialog 3; with no task it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener4 implements DialogInterface.OnCancelListener {

    final private Radio28695 radio;

    CancelTaskListener4(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            // cancel the track info retriever
            radio.trackInfoTask.cancel(true);

            Radio28695.clearTrackInfoTask(radio);

            Radio28695.clearTrackInfoItem(radio);

            // remove the dialog
            radio.removeDialog(3);
        }
    }
};
