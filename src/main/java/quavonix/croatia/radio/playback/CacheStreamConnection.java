/*
 * Handles the binding to the audio cache service for Radio28703, using that activity's
 * ignoreUpdates field as its bound flag. On connect it stores the service, sets ignoreUpdates,
 * switches the service to this screen's own cache file and redraws the cache state. On disconnect
 * it clears ignoreUpdates and the background task, then redraws again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheStreamConnection implements ServiceConnection {
    final Radio28703 activity;

    CacheStreamConnection(Radio28703 radio) {
        this.activity = radio;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.ignoreUpdates = true;
        this.activity.audioCacheService.switchCache("Radio28703_cache.dat");
        Radio28703 radio = this.activity;
        Radio28703.showsCacheState();
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName componentName) {
        this.activity.ignoreUpdates = false;
        Radio28703.clearBackgroundTask(this.activity);
        Radio28703 radio = this.activity;
        Radio28703.showsCacheState();
    }
}
