/*
 * Closes dialog 3 on Radio28678 and shows a long toast with the unable_to_get_track_info string,
 * the same steps the other screens' no-track runnables take.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class NoTrackRunnable28678 implements Runnable {
    final Radio28678 activity;
    
    NoTrackRunnable28678(Radio28678 activity) {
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
