/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using Radio28707
 * as the Context.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable6 implements Runnable {
    
    final Radio28707 radio;
    
    TrackInfoErrorRunnable6(Radio28707 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
