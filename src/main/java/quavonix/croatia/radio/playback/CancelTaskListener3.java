/*
 * On dialog cancel, stops the running currentTask with interruption, clears the pending task and
 * item on the Radio28689 activity, and removes dialog 3. It does nothing when no task is set.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
    final Radio28689 radio;
    
    CancelTaskListener3( Radio28689 listener ) {
        radio = listener;
    }

    @Override
    public final void onCancel( DialogInterface dialog ) {
        if ( radio.currentTask != null ) {
            radio.currentTask.cancel( true );
            Radio28689.clearTrackInfoTask( radio );
            Radio28689.clearTrackInfoItem( radio );
            radio.removeDialog(3);
        }
    }
}
