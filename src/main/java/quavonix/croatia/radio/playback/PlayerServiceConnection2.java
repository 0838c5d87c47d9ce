/*
 * Binds the audio player service for the Radio28680 screen and matches the service's playlist with
 * the screen's. On connect it stores the service, sets bound, syncs playback state and updates the
 * now-playing display. It starts the time blink when the service is paused on this playlist, then
 * shares the playlist and runs any pending list sync. Disconnect only clears bound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Radio28680 radio;

    PlayerServiceConnection2(Radio28680 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // A binder that is not a ServiceBinder throws ClassCastException here, before bound is
        // set.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.bound = true;
        Radio28680.syncPlaybackState();
        radio.updateNowPlaying();
        // A paused service on this screen's playlist makes the elapsed time blink; playing or
        // stopped states leave it steady.
        if (radio.audioService != null
                && radio.isPlayingPlaylist()
                && radio.audioService.getState() == PlayerState.Paused) {
            radio.startTimeBlink();
        }
        // The playlists are matched only when both the local playlist and the service exist;
        // otherwise the pending sync below is skipped too.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // An empty or missing service playlist takes the local one. Otherwise, when the
            // service holds a copy of this screen's playlist, the service copy wins.
            if (serviceList == null || serviceList.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
            } else if (radio.playlist.matches(serviceList)) {
                // From here the screen's field and the adapter are both given the service's
                // playlist object rather than the local copy.
                radio.playlist = serviceList;
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
                Radio28680.getSavedIndex();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // A non-empty service playlist that does not match stays in the service, and the
            // screen keeps its own list.
            Radio28680.getSavedIndex();
            // The deferred sync and the view refresh run only once the service is bound, and only
            // when needsSync was set before.
            if (radio.needsSync) {
                Radio28680.performPendingSync(radio);
                Radio28680.refreshPlaylistView(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.bound = false;
    }
}
