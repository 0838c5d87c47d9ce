/*
 * Wires Radio28702 to the playback service once bound. It stores the service and the bound flag,
 * refreshes now-playing, and starts blinking if this screen's playlist is paused. It then
 * reconciles playlists: an empty service takes the screen's playlist, a matching one is adopted by
 * the screen and its adapter, and a different non-empty one is left alone. Finally a pending
 * needsListRefresh starts the first track and clears the flag.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class StationConnection implements ServiceConnection {
    final Radio28702 activity;

    StationConnection(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.isBound = true;
        Radio28702 radio = this.activity;
        Radio28702.showsElapsedTime();
        this.activity.updateNowPlaying();
        // The blink starts only when this screen's playlist is the one in the service and the
        // player state is Paused.
        if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
            Radio28702.startBlinking(this.activity);
        }
        // Reconciliation needs both playlists; with none on the screen, the service's playlist is
        // never touched.
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by this screen's playlist, and the
            // screen's playlist mode applied.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService audioService = this.activity.audioService;
                Radio28702 radio2 = this.activity;
                audioService.setPlaylistMode(this.activity.getPlaylistMode());
            } else if (this.activity.playlist.matches(playlist)) {
                // Matching playlists are unified on the service's instance, so the screen, its
                // adapter and the service all share one Playlist object; a non-matching service
                // playlist stays in place and the screen keeps its own.
                this.activity.playlist = playlist;
                this.activity.audioService.refresh();
                AudioService audioService2 = this.activity.audioService;
                Radio28702 radio4 = this.activity;
                audioService2.setPlaylistMode(this.activity.getPlaylistMode());
                Radio28702 radio5 = this.activity;
                Radio28702.showsCacheState();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Radio28702 radio6 = this.activity;
            // Runs after every branch, so in the matching branch the cache state is redrawn twice.
            Radio28702.showsCacheState();
            // needsListRefresh is cleared right after the first track starts, so a later reconnect
            // does not restart it; it fires even when the service kept a different playlist.
            if (this.activity.needsListRefresh) {
                Radio28702.playFirstTrack(this.activity);
                Radio28702.clearNeedsListRefresh(this.activity);
            }
        }
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService keeps its last reference.
        this.activity.isBound = false;
    }
}
