/*
 * Ties a Radio28694 screen to the bound audio service and syncs their state on connect. It stores
 * the service, marks it connected, refreshes state, and resumes playback if the screen's playlist
 * is being played but is paused. It then reconciles the screen's playlist with the service's and,
 * when needsListRefresh is set, reloads the list and scrolls to the track. Disconnect only clears
 * serviceConnected.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Radio28694 radio;

    PlaybackServiceConnection2(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceConnected = true;
        Radio28694.refreshServiceState();
        this.radio.refreshPlaybackState();
        // Resuming needs all three: a service, the screen's playlist being the one played, and a
        // Paused state.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            Radio28694.resumePlayback(this.radio);
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist temp = this.radio.audioService.getPlaylist();
            // An empty service playlist takes this screen's playlist; otherwise the service's copy
            // of this screen's playlist replaces the local one.
            if (temp == null || temp.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
            } else if (this.radio.playlist.matches(temp)) {
                this.radio.playlist = temp;
                this.radio.audioService.refresh();
                this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
                Radio28694.getPlaylistId();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(temp);
                }
            }
            Radio28694.getPlaylistId();
            if (this.radio.needsListRefresh) {
                Radio28694.reloadPlaylistView(this.radio);
                Radio28694.scrollToTrack(this.radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        radio.serviceConnected = false;
    }
}
