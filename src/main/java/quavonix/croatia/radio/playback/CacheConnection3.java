/*
 * Handles the binding to the audio cache service for Radio28702. On connect it stores the service,
 * sets serviceBound, switches the service to this screen's own cache file and redraws the cache
 * state. On disconnect it clears serviceBound and the activity's load task, then redraws again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheConnection3 implements ServiceConnection {
    final Radio28702 activity;

    CacheConnection3(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.audioCacheService.switchCache("Radio28702_cache.dat");
        Radio28702 radio = this.activity;
        Radio28702.showsCacheState();
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
        Radio28702.clearLoadTask(this.activity);
        Radio28702 radio = this.activity;
        Radio28702.showsCacheState();
    }
}
