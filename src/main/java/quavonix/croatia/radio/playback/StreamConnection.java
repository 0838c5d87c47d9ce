/*
 * Wires Radio28703 to the playback service once bound. It stores the service and the serviceBound
 * flag, refreshes the playback UI, and starts blinking if this screen's playlist is paused. It
 * then reconciles playlists: an empty service takes the screen's playlist, a matching one is
 * adopted by the screen and its adapter, and a different non-empty one is left alone. Finally a
 * pending needsInitialLoad starts the first track and clears the flag.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class StreamConnection implements ServiceConnection {
    final Radio28703 activity;

    StreamConnection(Radio28703 radio) {
        this.activity = radio;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        Radio28703 radio = this.activity;
        Radio28703.showsElapsedTime();
        this.activity.updatePlaybackUi();
        // The blink starts only when isPlaylistActive holds and the player state is Paused.
        if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlayerState.Paused) {
            Radio28703.startBlinking(this.activity);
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
                Radio28703 radio2 = this.activity;
                audioService.setPlaylistMode(this.activity.getPlaylistMode());
            } else if (this.activity.playlist.matches(playlist)) {
                // Matching playlists are unified on the service's instance, so the screen, its
                // adapter and the service all share one Playlist object; a non-matching service
                // playlist stays in place and the screen keeps its own.
                this.activity.playlist = playlist;
                this.activity.audioService.refresh();
                AudioService audioService2 = this.activity.audioService;
                Radio28703 radio4 = this.activity;
                audioService2.setPlaylistMode(this.activity.getPlaylistMode());
                Radio28703 radio5 = this.activity;
                Radio28703.showsCacheState();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Radio28703 radio6 = this.activity;
            // Runs after every branch, so in the matching branch the cache state is redrawn twice.
            Radio28703.showsCacheState();
            // needsInitialLoad is cleared right after the first track starts, so a later reconnect
            // does not restart it; it fires even when the service kept a different playlist.
            if (this.activity.needsInitialLoad) {
                Radio28703.playFirstTrack(this.activity);
                Radio28703.clearNeedsInitialLoad(this.activity);
            }
        }
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService keeps its last reference.
        this.activity.serviceBound = false;
    }
}
