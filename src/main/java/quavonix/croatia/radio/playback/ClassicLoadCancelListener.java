/*
 * When the attached dialog is cancelled, cancels Radio28700's pending trackInfoTask with
 * interruption, resets the track info fields and removes dialog 3. Nothing happens if no task is
 * pending.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClassicLoadCancelListener implements DialogInterface.OnCancelListener {

    final Radio28700 radio;

    ClassicLoadCancelListener(final Radio28700 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.setTrackInfoVisible();
            radio.resetTrackInfo();
            radio.removeDialog(3);
        }
    }
}
