/*
 * Receives the cache-service binding for a Radio28691 screen. On connect it stores the
 * AudioCacheService, sets bindingPending and switches the service to this screen's own cache file.
 * On disconnect it clears bindingPending and drops the reference through clearCacheReference.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28691CacheConnection implements ServiceConnection {

	Radio28691CacheConnection(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();
		radio.bindingPending = true;
		radio.audioCacheService.switchCache("Radio28691_cache.dat");

    Radio28691.getSavedPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.bindingPending = false;
    Radio28691.clearCacheReference(radio);

    Radio28691.getSavedPlaybackMode();
	}

  private final Radio28691 radio;
}
