/*
 * When the attached dialog is cancelled, cancels Radio28701's pendingTask with interruption,
 * resets the track info fields and removes dialog 3. Nothing happens if no task is pending.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ModernLoadCancelListener implements DialogInterface.OnCancelListener {

    final Radio28701 radio;

    ModernLoadCancelListener(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (radio.pendingTask != null) {
            radio.pendingTask.cancel(true);
            radio.setTrackInfoVisible();
            radio.resetTrackInfo();
            radio.removeDialog(3);
        }
    }
}
