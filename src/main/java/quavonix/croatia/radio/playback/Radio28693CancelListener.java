/*
 * Clears radio's showingTrackInfo flag when the dialog it is attached to is cancelled, for example
 * with the back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28693CancelListener implements DialogInterface.OnCancelListener {
    final Radio28693 radio;

    Radio28693CancelListener(final Radio28693 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
