/*
 * Clears Radio28701's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back button.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ModernDialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio28701 radio;

    ModernDialogCancelListener(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
