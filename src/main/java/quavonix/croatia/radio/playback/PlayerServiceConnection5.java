/*
 * Handles binding to the audio playback service for Radio28701. On connect it stores the service,
 * marks it bound, refreshes the now-playing views and starts the time blink if this playlist is
 * paused in the service. It then reconciles the playlists: a matching service playlist replaces
 * the activity's own, and an empty service receives the activity's playlist. On the first load it
 * plays track 0 and syncs the cache state. Disconnecting only clears the bound flag.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection5 implements ServiceConnection {

    final Radio28701 radio;

    PlayerServiceConnection5(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // Store audio service
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        Radio28701.refreshViews();

        // Update UI views
        radio.updateNowPlaying();

        // Resume if the service is paused on this playlist
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            radio.startTimeBlink();
        }

        // Synchronise to playlist in service
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist;
            // A null or empty service playlist counts as none, so the activity's own playlist is
            // installed in the service instead.
            if ((playlist = radio.audioService.getPlaylist()) != null && playlist.size() != 0) {
                // If the service holds a different non-empty playlist, nothing is replaced and the
                // service keeps its own list.
                if (radio.playlist.matches(playlist)) {
                    radio.playlist = playlist;
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistMode());

                    Radio28701.getPlaylistName();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) radio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());

            }

            Radio28701.getPlaylistName();

            if (radio.firstLoad) {
                radio.playTrack(0);

                radio.syncCacheState();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        radio.serviceBound = false;
    }
}
