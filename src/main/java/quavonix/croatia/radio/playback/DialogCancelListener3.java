/*
 * Clears the screen's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    
    final Radio28707 radio;
    
    DialogCancelListener3(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        radio.showingTrackInfo = false;
    }
    
}
