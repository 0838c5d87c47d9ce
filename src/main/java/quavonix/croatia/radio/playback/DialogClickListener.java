/*
 * Clears radio.showingTrackInfo when any dialog button is pressed; the which argument is ignored,
 * so every button has the same effect.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio28680 radio;

    DialogClickListener(Radio28680 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
