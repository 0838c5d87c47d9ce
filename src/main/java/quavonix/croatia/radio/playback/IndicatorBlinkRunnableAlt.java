/*
 * Performs one blink step for Radio28708's current-time view, using autoplayPending as the phase
 * flag: true shows the view, false hides it, and each run inverts the flag.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class IndicatorBlinkRunnableAlt implements Runnable {
    
    final Radio28708 radio;
    
    IndicatorBlinkRunnableAlt(Radio28708 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        // A null view leaves autoplayPending as it was.
        if (radio.currentTimeView != null)
        {
            if (radio.autoplayPending)
            {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            
            radio.autoplayPending = !radio.autoplayPending;
        }
    }
    
}
