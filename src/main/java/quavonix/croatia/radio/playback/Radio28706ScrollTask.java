/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, which is read at run
 * time, not at construction.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class Radio28706ScrollTask implements Runnable {
	
	final Radio28706 radio;
	final ScrollView scrollView;
	
	Radio28706ScrollTask(final Radio28706 radio, final ScrollView scrollView) {
	      this.radio = radio;
	      this.scrollView = scrollView;
	    }
	
		@Override
	    public final void run() {
	      scrollView.scrollTo(0, radio.trackInfoScrollY);
	    }
	
}
