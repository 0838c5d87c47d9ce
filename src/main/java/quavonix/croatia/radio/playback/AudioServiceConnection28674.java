/*
 * Connects Radio28674 to the playback service and reconciles their playlists. On connect it stores
 * the service, marks it bound and refreshes the progress controls and playback UI. A player that
 * is paused on this screen's list is passed to handlePausedState. When the screen has a playlist,
 * the player adopts it if the player's own list is null or empty; if both lists match, the screen
 * adopts the player's instance instead. Last, needsInitialSync triggers filling the UI from the
 * track and syncing the cache state.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection28674 implements ServiceConnection {
    final Radio28674 activity;

    AudioServiceConnection28674(Radio28674 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        activity.showHideProgressControls();
        activity.refreshPlaybackUi();

        if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
            activity.handlePausedState();
        }

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist playlist = activity.audioService.getPlaylist();
            // An empty or missing player playlist is replaced with this screen's list, then the
            // playlist mode is applied.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            } else if (activity.playlist.matches(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            activity.getPlaylistMode();
            if (activity.needsInitialSync) {
                activity.populateUiFromTrack();
                activity.syncActiveCacheState();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.serviceBound = false;
    }
}
