/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as the toast's context.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable28690 implements Runnable {
    final Radio28690 radio_loc;

    TrackInfoErrorRunnable28690( Radio28690 radio ) {
        radio_loc = radio;
    }

    @Override
    public final void run() {
        radio_loc.removeDialog( 3 );
        
        Toast.makeText( radio_loc, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
