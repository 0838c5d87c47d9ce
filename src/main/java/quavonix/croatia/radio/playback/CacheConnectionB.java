/*
 * Service connection that stores the bound cache service on the screen, sets the retained flag and
 * refreshes the cache display. On disconnect it clears that flag and the background job, then
 * refreshes the display again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnectionB implements ServiceConnection {

	final Radio28673 radio;

	CacheConnectionB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		radio.audioCacheService = (AudioCacheService) binder.getService();
		radio.retainedFlag = true;
		// The screen's own cache file is selected before the cache state is shown, so the display
		// reads entries for this screen.
		radio.audioCacheService.switchCache("Radio28673_cache.dat");

		Radio28673.showsCacheState();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		radio.retainedFlag = false;
		Radio28673.clearBackgroundJob(radio);
		Radio28673.showsCacheState();
	}
	
}
