/*
 * Flips timeCurrentView between visible and invisible on each run. When discardFlag is true the
 * view becomes visible (0), when false invisible (4), and then the flag inverts. Does nothing
 * while the view is null.
 */
package quavonix.croatia.radio.playback;

final class ToggleVisibilityRunnable3
    implements Runnable
{

    ToggleVisibilityRunnable3(Radio28709 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        if (radio.timeCurrentView != null)
        {
            if (radio.discardFlag)
                radio.timeCurrentView.setVisibility(0);
            else
                radio.timeCurrentView.setVisibility(4);
            radio.discardFlag = !radio.discardFlag;
        }
    }

    final Radio28709 radio;
}
