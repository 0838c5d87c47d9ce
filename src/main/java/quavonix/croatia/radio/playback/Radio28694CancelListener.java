/*
 * Clears radio's showingTrackInfo flag when the dialog it is attached to is cancelled, for example
 * with the back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28694CancelListener implements DialogInterface.OnCancelListener {
    final Radio28694 radio;

    Radio28694CancelListener(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
