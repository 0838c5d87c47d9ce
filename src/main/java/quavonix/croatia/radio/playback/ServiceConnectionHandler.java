/*
 * Tracks the binding to the cache service. On connect it unwraps the binder through ServiceBinder
 * into an AudioCacheService and marks it bound. On disconnect it clears both fields.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionHandler implements ServiceConnection {
	final AudioService service;

	ServiceConnectionHandler(AudioService s) {
		this.service = s;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		this.service.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.service.cacheServiceBound = true;
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.service.cacheServiceBound = false;
		this.service.cacheService = null;
	}
}
