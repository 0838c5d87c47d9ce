/*
 * Closes dialog 3 on the Radio28689 activity and shows a long toast reporting that the track info
 * could not be fetched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {
    final Radio28689 radio_loc;

    TrackInfoErrorRunnable4( Radio28689 radio ) {
        radio_loc = radio;
    }

    @Override
    public final void run() {
        radio_loc.removeDialog( 3 );
        
        Toast.makeText( radio_loc, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
