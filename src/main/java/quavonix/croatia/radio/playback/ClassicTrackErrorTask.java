package quavonix.croatia.radio.playback;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded (classic UI).
 */
final class ClassicTrackErrorTask implements Runnable {

    final Radio28700 radio;

    ClassicTrackErrorTask(final Radio28700 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // The progress dialog is removed even on failure, so the user is not left waiting.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
