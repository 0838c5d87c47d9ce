package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, blinks the time of a paused playlist and makes the activity's and
 * service's playlists agree.
 */
final class AudioServiceConnection5 implements ServiceConnection {
    final Radio28698 radio;

    AudioServiceConnection5(Radio28698 activity) {
        radio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        // Save playback state
        radio.savePlaybackState();

        radio.updatePlaybackUi();

        // A paused player on this playlist gets the time blinking
        if (radio.audioService != null && radio.isPlaylistPlayingHere()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                radio.resumePlayback();
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist backup = radio.audioService.getPlaylist();
            // The service's copy of this playlist wins over the local one; an empty or null one is
            // replaced by the local playlist.
            if (backup != null && backup.size() != 0) {
                if (radio.playlist.matches(backup)) {
                    radio.playlist = backup;
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistMode());

                    radio.getPlaylistMode();

                    // Update playlist maintained by PlaylistAdapter
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    // The adapter keeps its own playlist reference, so it must be pointed at the
                    // adopted one.
                    if (adapter != null) {
                        adapter.setPlaylist(backup);
                    }
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());
            }

            radio.getPlaylistMode();

            // Sync cache markers once service is bound
            if (radio.needsSync) {
                radio.refreshCacheStates();
                radio.refreshPlaybackControls();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
