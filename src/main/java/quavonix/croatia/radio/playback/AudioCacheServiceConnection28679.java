/*
 * Connection of Radio28679 to the cache service: on connect it stores the service, sets
 * wasRetained and switches the service to that screen's own cache file.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection28679 implements ServiceConnection {

	final Radio28679 radio;

	AudioCacheServiceConnection28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		radio.audioCacheService = (AudioCacheService) binder.getService();
		radio.wasRetained = true;
		// Each screen keeps its own file name, so its entries stay apart from other screens'
		// entries.
		radio.audioCacheService.switchCache("Radio28679_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// The ready flag is cleared and the loader held for the cache is forgotten.
		radio.wasRetained = false;
		radio.pendingLoader = null;
	}
	
}
