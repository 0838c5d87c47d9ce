/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading that value when
 * the task runs rather than when it is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class Radio28705ScrollTask implements Runnable {
    
	final Radio28705 radio;
	final ScrollView scrollView;
	
	Radio28705ScrollTask(final Radio28705 radio, final ScrollView scrollView) {
	  this.radio = radio;
	  this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
	  scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
	
}
