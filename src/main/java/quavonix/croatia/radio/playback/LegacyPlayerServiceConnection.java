/*
 * Binds the audio player service for the Radio28681 screen and matches the service's playlist with
 * the screen's. On connect it stores the service, sets serviceBound, syncs playback state and
 * updates the playback UI. It calls Radio28681.resumePlayback when the service is paused on this
 * playlist, then shares the playlist and runs any pending list refresh. Disconnect only clears
 * serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class LegacyPlayerServiceConnection implements ServiceConnection {
    final Radio28681 radio;

    LegacyPlayerServiceConnection(Radio28681 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // A binder that is not a ServiceBinder throws ClassCastException here, before serviceBound
        // is set.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        Radio28681.syncPlaybackState();
        radio.updatePlaybackUi();
        // The null check on audioService guards the case where the binder returned no service
        // object.
        if (radio.audioService != null
                && radio.isPlayingThisPlaylist()
                && radio.audioService.getState() == PlayerState.Paused) {
            Radio28681.resumePlayback(radio);
        }
        // The playlists are matched only when both the local playlist and the service exist; when
        // either is null the pending refresh below does not run either.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist serviceList = radio.audioService.getPlaylist();
            // An empty service playlist takes the local one. Otherwise, when the service holds a
            // copy of this screen's playlist, the service copy wins.
            if (serviceList == null || serviceList.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());
            } else if (radio.playlist.matches(serviceList)) {
                // From here the screen's field and the adapter are both given the service's
                // playlist object rather than the local copy.
                radio.playlist = serviceList;
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());
                Radio28681.getSavedIndex();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // A non-empty service playlist that does not match is left unchanged in the service,
            // and the local list keeps its own object.
            Radio28681.getSavedIndex();
            // The pending sync and the view refresh run only here, after the service is bound, and
            // only when pendingListRefresh was set earlier.
            if (radio.pendingListRefresh) {
                Radio28681.performPendingSync(radio);
                Radio28681.refreshPlaylistView(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }
}
