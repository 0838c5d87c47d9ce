/*
 * Ties a Radio28683 screen to the audio cache service. On connect it stores the service, sets
 * cacheReady and switches the service to this screen's cache file; on disconnect it clears the
 * flag and the held job.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28683 implements ServiceConnection {

    final Radio28683 activity;

    CacheServiceConnection28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheReady = true;
        // The file is named after this screen's class, as Radio28684 does with its own name.
        activity.audioCacheService.switchCache("Radio28683_cache.dat");
    }

    /**
     * Losing the service drops the cache-side job the screen held.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheReady = false;
        activity.audioCache = null;
    }
}
