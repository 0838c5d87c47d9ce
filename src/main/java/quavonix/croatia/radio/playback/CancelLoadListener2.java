/*
 * When the loading dialog is cancelled, interrupts any running track-info task, resets the track
 * info and removes dialog 3. If no task exists, nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelLoadListener2
    implements android.content.DialogInterface.OnCancelListener
{

    CancelLoadListener2(Radio28708 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if (radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.notifyTrackInfoChanged();
            radio.resetTrackInfo();
            radio.removeDialog(3);
        }
    }

    final Radio28708 radio;
}
