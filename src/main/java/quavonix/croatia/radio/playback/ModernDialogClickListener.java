/*
 * Clears Radio28701's showingTrackInfo flag when any button of the dialog this listener is
 * attached to is pressed; the button index is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ModernDialogClickListener implements DialogInterface.OnClickListener {

    final Radio28701 radio;

    ModernDialogClickListener(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
