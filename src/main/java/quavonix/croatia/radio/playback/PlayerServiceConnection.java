/*
 * Binds Radio28710 to the audio playback service. On connect it stores the service, syncs and
 * redraws the playback UI, and restores a paused state when this playlist is the one paused. It
 * then merges the activity's playlist with the service's playlist and, when an initial load is
 * pending, starts the first track. Disconnect only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
        final Radio28710 radio;

        PlayerServiceConnection(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is assumed to be a ServiceBinder wrapping an AudioService; serviceBound
            // is set before any UI sync runs.
            radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
            radio.serviceBound = true;
            Radio28710.syncPlaybackState();
            radio.updatePlaybackUi();
            // Restoring the paused state applies only when the activity is playing from a playlist
            // and the service reports Paused.
            if (radio.audioService != null && radio.isPlayingFromPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
                Radio28710.restorePausedState(radio);
            }
            if (radio.playlist != null && radio.audioService != null) {
                Playlist serviceList = radio.audioService.getPlaylist();
                // An empty or missing service playlist takes the activity's list; otherwise the
                // service's copy of this screen's list wins and replaces the local one.
                if (serviceList == null || serviceList.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistMode());
                } else if (radio.playlist.matches(serviceList)) {
                    // After this assignment the activity and the service share one playlist
                    // object, and the adapter is pointed at the same list.
                    radio.playlist = serviceList;
                    radio.audioService.refresh();
                    radio.audioService.setPlaylistMode(radio.getPlaylistMode());
                    radio.getPlaylistMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                radio.getPlaylistMode();
                // With needsInitialLoad set, track 0 is played and the saved playback state is
                // restored afterwards, even if a playlist branch above was skipped.
                if (radio.needsInitialLoad) {
                    radio.playTrack(0);
                    Radio28710.restorePlaybackState(radio);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            radio.serviceBound = false;
        }
    }
