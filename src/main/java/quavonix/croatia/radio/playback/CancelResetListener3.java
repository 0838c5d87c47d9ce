/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelResetListener3
    implements android.content.DialogInterface.OnCancelListener
{

    CancelResetListener3(Radio28708 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28708 radio;
}
