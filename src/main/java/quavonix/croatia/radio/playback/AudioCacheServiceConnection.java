/*
 * Links the Radio28675 screen to the cache service. On connect it stores the service, sets
 * pendingStart and switches the cache to that screen's own data file. On disconnect it clears the
 * flag and stops the refresh loop.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Radio28675 activity;

    AudioCacheServiceConnection(final Radio28675 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; anything else
        // makes these casts throw ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.pendingStart = true;

        activity.audioCacheService.switchCache("Radio28675_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.pendingStart = false;

        activity.stopRefreshLoop();

        activity.getPlaylistMode();
    }
}
