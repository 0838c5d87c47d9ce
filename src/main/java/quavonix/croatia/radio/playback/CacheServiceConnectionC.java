/*
 * Tracks the cache service connection for a Radio28705 activity. On connect it stores the service,
 * raises cacheServiceBound and switches to this screen's cache file. On disconnect it drops the
 * flag and clears the service state, and both paths then call currentPlaybackMode.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionC implements ServiceConnection {

	final Radio28705 activity;

	CacheServiceConnectionC(Radio28705 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.switchCache("Radio28705_cache.dat");
		Radio28705.currentPlaybackMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.cacheServiceBound = false;
		Radio28705.clearServiceState(activity);
		Radio28705.currentPlaybackMode();
	}

}
