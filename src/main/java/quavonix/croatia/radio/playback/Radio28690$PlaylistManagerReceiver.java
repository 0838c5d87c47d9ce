/*
 * Applies Radio28690_PlaylistManager results to the activity. On PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it takes the manager's static current playlist, forces repeat OFF while
 * keeping the activity's playlist order, hands it to the service and rebuilds the list.
 * PLAYLIST_NOT_LOADED starts an expansion from resources, whose PLAYLIST_EXPANDED reply comes back
 * through this same receiver. Only the loaded path also saves the playlist and restarts the
 * paused-state timer, while the expanded path and an ERROR carrying status ERROR_EXPANDING hide
 * the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Applies playlists loaded or expanded by Radio28690_PlaylistManager.
class PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio28690 activity;

    public PlaylistManagerReceiver(Radio28690 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before activity.playlist is replaced, so it compares the service's
            // playlist with the previous activity playlist; it is true when the service has no
            // playlist yet and false whenever no service is bound.
            boolean isEqualToPending = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().matches(
                    activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = activity.getPlaylistOrder();
            Playlist playlist = Radio28690_PlaylistManager.getCurrentPlaylist();
            // A null manager playlist leaves the activity, the service and the list unchanged.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.savePlaylist();

                // isEqualToPending implies audioService is non-null. The service is given the new
                // playlist here even when syncServicePlaylist returned early because its playlist
                // did not match the new one.
                if (isEqualToPending) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackState();

                // Starts the same timer AudioServiceReceiver starts on a Paused broadcast, for a
                // service that is already paused on this playlist.
                if (activity.audioService != null && activity.isServicePlayingPlaylist() &&
                        activity.audioService.getState() ==
                        PlayerState.Paused) {
                    activity.startPlaybackTimer();
                }
            }
        } else if ("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist was delivered, so it is rebuilt from resources; the spinner shown
            // by expandPlaylist stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            activity.expandPlaylist();
        } else if ("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as PLAYLIST_LOADED, but the result is not saved here and the timer is
            // not restarted.
            boolean isEqualToPending = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().matches(
                    activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = activity.getPlaylistOrder();
            Playlist playlist = Radio28690_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());

                if (isEqualToPending) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs whether or not the manager supplied a playlist, so the spinner never outlives
            // the expansion reply.
            activity.hideRefreshProgress();
        } else if (!"quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The PLAYLIST_SAVED test is implied by the ERROR match, so PLAYLIST_SAVED broadcasts
            // are not acted on. A missing STATUS extra is ignored.
            String statusString = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // An unknown status name makes valueOf throw IllegalArgumentException; every known
                // status other than ERROR_EXPANDING is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }
}
