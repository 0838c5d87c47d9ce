/*
 * Binds the activity to the playback service and brings the two into step once the binding
 * arrives. onServiceConnected stores the service on the shared Radio28690 fields and refreshes the
 * time and playback display. It restarts the blink timer when the service is paused on this
 * playlist. It then either adopts the service's matching playlist or hands the activity's own
 * playlist to the service, and a pending initial sync starts the first track and clears its flag.
 * onServiceDisconnected only clears the bound flag and leaves audioService set.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection28690 implements ServiceConnection {
    final Radio28690 radio_loc;

    AudioServiceConnection28690( Radio28690 radio ) {
        radio_loc = radio;
    }

    @Override
    public final void onServiceConnected( ComponentName comp, IBinder bind ) {
        // The cast expects the service to return a ServiceBinder; a binder of any other type
        // throws ClassCastException here.
        ServiceBinder binder = (ServiceBinder) bind;
        radio_loc.audioService = (AudioService) binder.getService();
        radio_loc.serviceBound = true;
        Radio28690.showsElapsedTime();
        radio_loc.updatePlaybackState();
        
        // A paused service that is playing this playlist gets its blink timer started once the
        // service is bound.
        if ( radio_loc.audioService != null && radio_loc.isServicePlayingPlaylist() ) {
            if ( radio_loc.audioService.getState() == PlayerState.Paused ) {
                radio_loc.startPlaybackTimer();
            }
        }

        // With no activity playlist there is nothing to sync, so the playlist handoff and the
        // pending-sync check are both skipped.
        if ( radio_loc.playlist != null && radio_loc.audioService != null ) {
            Playlist p = radio_loc.audioService.getPlaylist();
            // When the service holds a copy of this screen's playlist, the activity takes
            // over the service's list and the adapter follows.
            if ( p != null && p.size() != 0 ) {
                if ( radio_loc.playlist.matches( p ) ) {
                    radio_loc.playlist = p;
                    radio_loc.audioService.refresh();
                    radio_loc.audioService.setPlaylistMode( radio_loc.getPlaylistOrder() );
                    Radio28690.showsCacheState();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio_loc.getListAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( p );
                    }
                }
            }
            else {
                // Reached when the service has no playlist or an empty one, so the service takes
                // the activity's list and its order mode.
                radio_loc.audioService.setPlaylist( radio_loc.playlist );
                radio_loc.audioService.refresh();
                radio_loc.audioService.setPlaylistMode( radio_loc.getPlaylistOrder() );
            }
            Radio28690.showsCacheState();
            // The pending flag is read only inside this block, so it stays set when the activity
            // has no playlist at bind time.
            if ( radio_loc.pendingPlaylistSync ) {
                
                Radio28690.playFirstTrack( radio_loc );
                Radio28690.clearInitialSyncPending( radio_loc );
            }
        }
    }

    @Override
    public final void onServiceDisconnected( ComponentName comp ) {
        radio_loc.serviceBound = false;
    }
}
