/*
 * Tracks the cache service binding for the Radio28682 screen. On connect it stores the service
 * from the binder, sets cacheServiceBound and switches the service to this screen's fixed cache
 * file. On disconnect it clears the flag and resets the screen's cache state.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {

    final Radio28682 activity;

    CacheServiceConnection4(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        // The switch runs on every connect, so a reconnect selects the same file again.
        activity.audioCacheService.switchCache("Radio28682_cache.dat");
        activity.getPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
        activity.resetCacheState();
        activity.getPlaylistMode();
    }
}
