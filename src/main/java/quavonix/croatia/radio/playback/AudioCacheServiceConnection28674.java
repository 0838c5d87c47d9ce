/*
 * Cache-service connection for Radio28674. On connect it stores the service, raises stateFlag,
 * switches the cache to Radio28674's data file and queries the playlist mode. On disconnect it
 * lowers stateFlag and stops the sync task.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection28674 implements ServiceConnection {
    final Radio28674 activity;

    AudioCacheServiceConnection28674(final Radio28674 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.stateFlag = true;

        // The file name is specific to this screen, which keeps its entries apart from the file
        // chosen by the Radio28675 connection.
        activity.audioCacheService.switchCache("Radio28674_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.stateFlag = false;

        activity.stopSyncTask();

        activity.getPlaylistMode();
    }
}
