/*
 * Flips Radio28676's timeView on each run: visible (0) when pendingRefresh is true, invisible (4)
 * otherwise. It then negates pendingRefresh, so successive runs alternate. With no timeView the
 * flag is left untouched.
 */
package quavonix.croatia.radio.playback;

final class ToggleVisibilityRunnable
    implements Runnable
{

    ToggleVisibilityRunnable(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void run()
    {
        if(radio.timeView != null)
        {
            if(radio.pendingRefresh)
                radio.timeView.setVisibility(0);
            else
                radio.timeView.setVisibility(4);
            boolean flag = !radio.pendingRefresh;
            radio.pendingRefresh = flag;
        }
    }

    final Radio28676 radio;
}
