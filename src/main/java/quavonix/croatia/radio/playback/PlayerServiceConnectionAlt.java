package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Player binding for Radio28711; it uses isPlayingThisPlaylist and refreshOnResume in place of the
 * Radio28710 members.
 */
final class PlayerServiceConnectionAlt implements ServiceConnection {
        final Radio28711 radio;

        PlayerServiceConnectionAlt(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
            radio.serviceBound = true;
            Radio28711.syncPlaybackState();
            radio.updatePlaybackUi();
            if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
                Radio28711.restorePausedState(radio);
            }
            if (radio.playlist != null && radio.audioService != null) {
                Playlist serviceList = radio.audioService.getPlaylist();
                // An empty service playlist takes the local list; otherwise a differing service
                // list replaces the local one.
                if (serviceList == null || serviceList.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.preparePlaylist();
                    radio.audioService.setCurrentIndex(Radio28711.getCurrentTrackIndex());
                } else if (radio.playlist.differsFrom(serviceList)) {
                    radio.playlist = serviceList;
                    radio.audioService.preparePlaylist();
                    radio.audioService.setCurrentIndex(Radio28711.getCurrentTrackIndex());
                    Radio28711.getCurrentTrackIndex();
                    // The adapter needs the same list, or the rows would go stale.
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                Radio28711.getCurrentTrackIndex();
                // Restoring happens only after the playlists agree.
                if (radio.refreshOnResume) {
                    Radio28711.restoreListPosition(radio);
                    Radio28711.restorePlaybackState(radio);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            radio.serviceBound = false;
        }
    }
