/*
 * Binds Radio28677 to the playback service and reconciles the activity's playlist with the
 * service's. On connect it stores the service, marks it bound, calls showsElapsedTime and
 * updateNowPlaying, and starts blinking when the playlist is active and the player paused. It then
 * pushes the activity's playlist into an empty service, or adopts the service's matching playlist
 * in both activity and adapter; a non-matching service playlist is left alone. If needsListRefresh
 * is set, playFirstTrack and clearListRefresh follow.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Radio28677 activity;
    
    PlaybackServiceConnection(Radio28677 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Radio28677.showsElapsedTime();

        activity.updateNowPlaying();

        // If we're streaming a playlist and it's paused, then play it.
        if (activity.audioService != null && activity.isPlaylistActive()) {
            if (activity.audioService.getState() == PlayerState.Paused) {
                Radio28677.startBlinking(activity);
            }
        }

        if (activity.playlist != null && activity.audioService != null) {
            // Reuse a playlist the service already holds instead of resetting it.

            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A null or zero-size service playlist counts as empty: the activity's playlist
            // replaces it, then refresh and the activity's playlist mode are applied.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            }
            else if (activity.playlist.matches(servicePlaylist)) {
                // After this the activity, the service and the adapter all share one playlist
                // object.
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                Radio28677.showsCacheState();

                // Update the adapter with the service's playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Runs whichever branch was taken, including when the two playlists do not match.
            Radio28677.showsCacheState();

            // Reached only when both playlist and audioService are non-null.
            if (activity.needsListRefresh) {
                // Switch to Refreshing UI state.
                Radio28677.playFirstTrack(activity);

                // Start playlist refresh task.
                Radio28677.clearListRefresh(activity);
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }

}
