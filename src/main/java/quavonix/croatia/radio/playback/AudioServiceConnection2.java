/*
 * Connects the Radio28683 screen to the audio service and aligns the playlists when the binding is
 * established. The service comes out of the binder, the bound flag is set, and state and playback
 * UI are refreshed before the playlist decision. An empty or null service playlist is filled with
 * the screen's playlist and refreshed. A matching service playlist replaces the screen's reference
 * and the adapter's data, so one object is shared. The screen's saved position and expansion are
 * restored only while initialLoad is set. Losing the connection clears bound and nothing else.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {

    final Radio28683 activity;

    AudioServiceConnection2(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast assumes a ServiceBinder wrapping an AudioService; a binder of another type
        // throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.bound = true;
        activity.syncState();
        activity.refreshPlaybackUi();
        // Paused playback on this screen's playlist gets the time blinking once the service
        // connects.
        if (activity.audioService != null && activity.isCurrentPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused) {
            activity.resumePlayback();
        }
        // The service playlist is left as it is when the screen has no playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service playlist takes this screen's playlist; otherwise, when the service
            // holds a copy of this screen's playlist, that copy replaces the local one.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService audioservice = activity.audioService;
                audioservice.setPlaylistMode(activity.getPlaylistMode());
            } else if (activity.playlist.matches(playlist)) {
                // After this assignment the screen, the service and the adapter all hold the same
                // playlist object.
                activity.playlist = playlist;
                activity.audioService.refresh();
                AudioService audioservice1 = activity.audioService;
                audioservice1.setPlaylistMode(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            activity.getPlaylistMode();
            if (activity.initialLoad) {
                activity.restorePlaylistPosition();
                activity.expandSavedPlaylist();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // The stale audioService reference is kept; bound is the only sign of the lost connection.
        activity.bound = false;
    }
}
