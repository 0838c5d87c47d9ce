/*
 * Receives the cache service binding for Radio28678. On connect it stores the service instance,
 * sets loadingTrack and switches to that activity's own cache file. On disconnect it clears
 * loadingTrack and calls handleCacheLoss; audioCacheService keeps its last reference. Both paths
 * end by calling getPlaylistMode and ignore its result.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    final Radio28678 activity;
    
    AltCacheServiceConnection(Radio28678 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Bound to the cache service; get the service instance.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.loadingTrack = true;

        // Make sure the correct cache file is active.
        activity.audioCacheService.switchCache("Radio28678_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.loadingTrack = false;

        Radio28678.handleCacheLoss(activity);
        activity.getPlaylistMode();
    }
}
