/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets
 * pendingRestore, switches to the activity's own cache file and re-reads the playlist mode. On
 * disconnect it clears pendingRestore, lets the activity handle the loss and re-reads the mode.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
        final Radio28710 radio;

        CacheServiceConnection(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder wrapping an AudioCacheService; any other binder
            // fails the casts. switchCache goes through the field, so the field must be assigned
            // first.
            radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            radio.pendingRestore = true;
            radio.audioCacheService.switchCache("Radio28710_cache.dat");
            radio.getPlaylistMode();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            radio.pendingRestore = false;
            Radio28710.handleCacheDisconnect(radio);
            radio.getPlaylistMode();
        }
    }
