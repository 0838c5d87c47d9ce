/*
 * When the dialog is cancelled, cancels the running info load task with interruption, resets the
 * track-info state and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class LoadingCancelListener2 implements DialogInterface.OnCancelListener {
    
    final Radio28707 radio;
    
    LoadingCancelListener2(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no task set, cancelling does nothing, and dialog 3 is not removed here.
        if (radio.infoLoadTask != null)
        {
            radio.infoLoadTask.cancel(true);
            radio.notifyTrackInfoChanged();
            radio.resetTrackInfo();
            radio.removeDialog(3);
        }
    }
    
}
