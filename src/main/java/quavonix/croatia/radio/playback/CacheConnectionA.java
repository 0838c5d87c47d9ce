/*
 * Service connection that stores the bound cache service on the screen, marks it ready and
 * refreshes the cache display. On disconnect it clears the ready flag and the background job, then
 * refreshes the display again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnectionA implements ServiceConnection {

	final Radio28672 radio;

	CacheConnectionA(Radio28672 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		radio.cacheService = (AudioCacheService) binder.getService();
		radio.serviceReady = true;
		// The screen's own cache file is selected before the cache state is shown, so the display
		// reads entries for this screen.
		radio.cacheService.switchCache("Radio28672_cache.dat");

		Radio28672.showsCacheState();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		radio.serviceReady = false;
		Radio28672.clearBackgroundJob(radio);
		Radio28672.showsCacheState();
	}
	
}
