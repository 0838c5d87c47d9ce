/*
 * Clears Radio28700's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back button.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClassicDialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio28700 radio;

    ClassicDialogCancelListener(final Radio28700 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
