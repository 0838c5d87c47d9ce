/*
 * Service connection for Radio28711, with the same flow as the Radio28710 one. On connect it
 * records the bound audio service, syncs the playback UI and restores a paused state when this
 * playlist is the one paused. It then shares playlists with the service in either direction and
 * plays track 0 when refreshOnResume is set. On disconnect it only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt implements ServiceConnection {
        final Radio28711 radio;

        PlayerServiceConnectionAlt(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // A binder that is not a ServiceBinder holding an AudioService fails the casts here.
            radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
            radio.serviceBound = true;
            Radio28711.syncPlaybackState();
            radio.updatePlaybackUi();
            // Restore runs only when the service is paused and isPlayingThisPlaylist confirms that
            // the paused playlist is this screen's.
            if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
                Radio28711.restorePausedState(radio);
            }
            if (radio.playlist != null && radio.audioService != null) {
                Playlist serviceList = radio.audioService.getPlaylist();
                // An empty service playlist takes the local list; otherwise the service's copy of
                // this screen's list replaces the local one.
                if (serviceList == null || serviceList.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
                } else if (radio.playlist.matches(serviceList)) {
                    radio.playlist = serviceList;
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
                    radio.getPlaylistOrder();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                radio.getPlaylistOrder();
                // When refreshOnResume is set, the first track is played before the saved state is
                // restored, so the restore runs against an active track.
                if (radio.refreshOnResume) {
                    radio.playTrack(0);
                    Radio28711.restorePlaybackState(radio);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            radio.serviceBound = false;
        }
    }
