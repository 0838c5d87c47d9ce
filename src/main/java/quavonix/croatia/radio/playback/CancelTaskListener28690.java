/*
 * When the dialog is cancelled while a track-info task is running, it cancels that task with
 * interruption, clears the activity's pending task and item, and removes dialog 3. A null task
 * leaves everything as it is.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener28690 implements DialogInterface.OnCancelListener {
    final Radio28690 radio;
    
    CancelTaskListener28690( Radio28690 listener ) {
        radio = listener;
    }

    @Override
    public final void onCancel( DialogInterface dialog ) {
        if ( radio.infoTask != null ) {
            radio.infoTask.cancel( true );
            Radio28690.clearTrackInfoTask( radio );
            Radio28690.clearTrackInfoItem( radio );
            radio.removeDialog(3);
        }
    }
}
