/*
 * Binds Radio28687 to the AudioService and reconciles playlists on connect. It stores the service,
 * marks it bound and refreshes the playback UI. If a playlist is active and playback is paused, it
 * restarts the indicator. If the service holds no playlist, the activity's playlist is pushed into
 * it. If the two match, the activity adopts the service's instance and the adapter is repointed to
 * it. Disconnect only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {

    private final Radio28687 parentActivity;

    PlayerServiceConnection3(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
        parentActivity.audioService = (AudioService) ((ServiceBinder) boundService).getService();
        parentActivity.serviceBound = true;
        Radio28687.refreshViews();
        parentActivity.updatePlaybackUi();
        // The null check covers a binder whose getService returned null.
        if ((parentActivity.audioService != null) && parentActivity.isPlaylistActive() && (parentActivity.audioService.getState() == PlayerState.Paused)) {
            parentActivity.startIndicator();
        }
        if ((parentActivity.playlist != null) && (parentActivity.audioService != null)) {
            final Playlist mediaServicePlaylist = parentActivity.audioService.getPlaylist();
            // A missing or empty service playlist counts as unset, so the activity's list, its
            // refresh and its mode are pushed in.
            if ((mediaServicePlaylist == null) || (mediaServicePlaylist.size() == 0)) {
                parentActivity.audioService.setPlaylist(parentActivity.playlist);
                parentActivity.audioService.refresh();
                parentActivity.audioService.setPlaylistMode(parentActivity.getPlaylistMode());
            } else if (parentActivity.playlist.matches(mediaServicePlaylist)) {
                parentActivity.playlist = mediaServicePlaylist;
                parentActivity.audioService.refresh();
                parentActivity.audioService.setPlaylistMode(parentActivity.getPlaylistMode());
                Radio28687.getStoredMode();
                final PlaylistAdapter adapter = (PlaylistAdapter) parentActivity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mediaServicePlaylist);
                }
            }
            Radio28687.getStoredMode();
            // This runs after either branch, and also when the playlists differ: a pending update
            // plays track 0 first, then applies.
            if (parentActivity.needsListRefresh) {
                parentActivity.playTrack(0);
                parentActivity.applyPendingListUpdate();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        parentActivity.serviceBound = false;
    }

}
