/*
 * Holds the activity's link to the cache service. On connect it stores the service, sets
 * stopRequested and points the cache at a fixed file name. On disconnect it clears that flag and
 * the activity's cache state.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {
    final Radio28698 radio;

    CacheServiceConnection10(Radio28698 activity) {
        radio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.stopRequested = true;
        radio.audioCacheService.switchCache("Radio28698_cache.dat");

        radio.getPlaylistMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        radio.stopRequested = false;
        radio.clearCacheState();

        radio.getPlaylistMode();
    }
}
