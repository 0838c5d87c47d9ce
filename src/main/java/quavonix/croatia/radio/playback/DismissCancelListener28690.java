/*
 * Resets showingTrackInfo on the Radio28690 activity to false when the dialog it listens to is
 * cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissCancelListener28690 implements DialogInterface.OnCancelListener {
    final Radio28690 radio;
    
    DismissCancelListener28690( Radio28690 listener ) {
        radio = listener;
    }

    @Override
    public final void onCancel( DialogInterface dialog ) {
        radio.showingTrackInfo = false;
    }
}
