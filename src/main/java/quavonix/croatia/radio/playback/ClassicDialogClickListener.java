/*
 * Clears Radio28700's showingTrackInfo flag when any button of the dialog this listener is
 * attached to is pressed; the button index is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClassicDialogClickListener implements DialogInterface.OnClickListener {

    final Radio28700 radio;

    ClassicDialogClickListener(final Radio28700 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
