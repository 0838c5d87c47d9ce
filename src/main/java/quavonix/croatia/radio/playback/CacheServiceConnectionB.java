/*
 * Tracks the cache service connection for a Radio28704 activity. On connect it stores the service,
 * sets mReady and switches the service to this screen's cache file. On disconnect it clears mReady
 * and the service state. Both paths end with currentPlaybackMode.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB implements ServiceConnection {

	final Radio28704 activity;

	CacheServiceConnectionB(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		activity.mReady = true;
		activity.audioCacheService.switchCache("Radio28704_cache.dat");
		Radio28704.currentPlaybackMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.mReady = false;
		Radio28704.clearServiceState(activity);
		Radio28704.currentPlaybackMode();
	}

}
