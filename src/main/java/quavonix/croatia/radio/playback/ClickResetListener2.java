/*
 * Clears showingTrackInfo when any button of the attached dialog is clicked. The button index is
 * ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickResetListener2
    implements android.content.DialogInterface.OnClickListener
{

    ClickResetListener2(Radio28708 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28708 radio;
}
