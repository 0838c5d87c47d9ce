/*
 * Scrolls the given view vertically to Radio28686's trackInfoScrollY, with x fixed at 0. The
 * offset is read when the task runs, not when it is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {

    private final Radio28686 parentActivity;
    private final ScrollView scroll;

    ScrollToPositionTask(final Radio28686 activity, final ScrollView scroll) {
        this.parentActivity = activity;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        scroll.scrollTo(0, parentActivity.trackInfoScrollY);
    }

}
