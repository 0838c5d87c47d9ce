/*
 * Scrolls the given ScrollView to Radio28678's trackInfoScrollY, read when run rather than when
 * built, so a posted run applies the latest value.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class TrackInfoScroller28678 implements Runnable {
    final ScrollView view;
    final Radio28678 activity;
    
    TrackInfoScroller28678(Radio28678 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
