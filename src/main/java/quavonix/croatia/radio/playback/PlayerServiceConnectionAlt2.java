/*
 * Attaches Radio28696 to the audio player service and reconciles playlists. On connect it stores
 * the service, refreshes the playback UI and starts blinking if this radio's playlist is paused.
 * It then gives the radio's playlist to a player that has none, or adopts the player's playlist
 * when the items match. A different non-empty player playlist stays as it is, and disconnecting
 * only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt2 implements ServiceConnection {

    final private Radio28696 radio;

    PlayerServiceConnectionAlt2(Radio28696 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        // get the service
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        Radio28696.showsElapsedTime();


        // update the playback UI
        radio.updatePlaybackUi();
        // getService may yield null, so the blocks below test audioService before using it.
        if (radio.audioService != null) {
            if (radio.isPlayingHere() &&
                    radio.audioService.getState() == PlayerState.Paused) {
                Radio28696.startBlinking(radio);
            }
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();

            // nothing to inherit?
            if (playlist == null || playlist.size() == 0) {
                // hand the current playlist to the player
                radio.audioService.setPlaylist(radio.playlist);

                // initialize the player
                radio.audioService.refresh();

                // set the playlist mode
                radio.audioService.setPlaylistMode(radio.currentPlaylistMode());

            }
            // are the playlist items the same?
            else if (radio.playlist.matches(playlist)) {
                // inherit the service's playlist
                radio.playlist = playlist;

                // radio.playlist now refers to the service's instance, so both share one object,
                // and the adapter is pointed at it below.
                radio.audioService.refresh();

                // set the playlist mode
                radio.audioService.setPlaylistMode(radio.currentPlaylistMode());

                Radio28696.showsCacheState();

                // update the adapter
                PlaylistAdapter adapter =
                        (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Runs whichever branch was taken, so the adoption path refreshes the cache display
            // twice.
            Radio28696.showsCacheState();

            // When initialSync is set, the first track is started, and only afterwards is the
            // pending state cleared.
            if (radio.initialSync) {
                Radio28696.playFirstTrack(radio);
                Radio28696.clearInitialSyncPending(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
};
