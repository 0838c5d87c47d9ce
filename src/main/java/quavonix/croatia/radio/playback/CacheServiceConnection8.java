/*
 * Links a Radio28694 screen to the audio cache service: on connect it stores the service, sets
 * settingUp and switches the cache to the screen's own data file; on disconnect it clears
 * settingUp and the playback state. Both paths end with Radio28694.getPlaylistId().
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
    final Radio28694 radio;

    CacheServiceConnection8(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.settingUp = true;
        radio.audioCacheService.switchCache("Radio28694_cache.dat");
        Radio28694.getPlaylistId();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        radio.settingUp = false;
        Radio28694.clearPlaybackState(this.radio);
        Radio28694.getPlaylistId();
    }
}
