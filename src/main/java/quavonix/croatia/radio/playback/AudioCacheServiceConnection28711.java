/*
 * Connection of Radio28711 to the cache service: it sets or clears hasPendingRestore, and calls
 * getPlaylistOrder after either change.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection28711 implements ServiceConnection {
        final Radio28711 radio;

        AudioCacheServiceConnection28711(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            radio.hasPendingRestore = true;
            // Switches the service to this screen's own cache file before getPlaylistOrder runs.
            radio.audioCacheService.switchCache("Radio28711_cache.dat");
            radio.getPlaylistOrder();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            radio.hasPendingRestore = false;
            // The disconnect handling is left to Radio28711, and the flag is cleared before it
            // runs.
            Radio28711.handleCacheDisconnect(radio);
            radio.getPlaylistOrder();
        }
    }
