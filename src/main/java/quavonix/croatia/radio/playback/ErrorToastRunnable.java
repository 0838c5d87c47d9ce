/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast; as a Runnable
 * it can be posted from other threads to run on the UI thread.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio28677 activity;
    
    ErrorToastRunnable(Radio28677 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG);
        toast.show();
    }
}
