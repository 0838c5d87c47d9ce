/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked, whatever the
 * which value.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    
    final Radio28707 radio;
    
    DialogDismissListener(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        radio.showingTrackInfo = false;
    }
    
}
