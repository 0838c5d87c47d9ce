/*
 * Scrolls the given view to the activity's trackInfoScrollY with x fixed at 0; the value is read
 * when run executes, not when the runnable is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    final ScrollView view;
    final Radio28677 activity;
    
    ScrollRunnable2(Radio28677 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
