/*
 * Applies the playlist manager's broadcasts to one Radio28677 activity, registered in its onStart
 * and unregistered in onStop. A loaded or expanded playlist is read from the manager's static
 * current-playlist slot, given the default repeat mode and the activity's playlist mode, handed to
 * the audio service and shown in the list. A failed load makes the activity request an expansion
 * instead. The end of an expansion, or an expansion error, hides the refresh progress in the
 * action bar.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * We have to respond to the playlist manager broadcasts.
 */
public class Radio28677$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist, list and service this receiver updates; fixed at construction.
     */
    final Radio28677 activity;

    public Radio28677$PlaylistManagerReceiver(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Set up the new playlist, refresh the list and save the results.
            boolean sameCurrentPlaylist = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                    || (activity.audioService.getPlaylist().matches(activity.playlist)));
            RepeatMode currentRepeatMode = Radio28677.getDefaultRepeatMode();
            // Read before the swap, so the mode comes from the old playlist, else from the
            // service, else SEQUENTIAL.
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newplaylist = Radio28677_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity unchanged.
            if (newplaylist != null) {
                activity.playlist = newplaylist;
                // getDefaultRepeatMode returns OFF, so every newly loaded list starts with repeat
                // off, whatever mode was stored before.
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio28677.syncServicePlaylist(activity, activity.playlist);
                Radio28677.updateList(activity, activity.getListView());
                // Only the load path saves here; the expand request already asks the manager to
                // save after expanding.
                activity.savePlaylist();
                if (sameCurrentPlaylist) {
                    // Make the service listen to this playlist.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                Radio28677.showsAlbumArt();
                Radio28677.showsElapsedTime();
                activity.updateNowPlaying();
                // Restart the progress update
                if ((activity.audioService != null)
                        && activity.isPlaylistActive()
                        && (activity.audioService.getState() ==
                        PlayerState.Paused)) {
                    Radio28677.startBlinking(activity);
                }
                Radio28677.showsCacheState();
            }
        } else if ("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            //
            // The playlist could not be loaded, so expand it again.
            //
            activity.expandPlaylist();
        } else if ("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same handover as for a loaded playlist, but without saving the result.
            boolean sameCurrentPlaylist = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                    || (activity.audioService.getPlaylist().matches(activity.playlist)));
            RepeatMode currentRepeatMode = Radio28677.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newplaylist = Radio28677_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null) {
                activity.playlist = newplaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio28677.syncServicePlaylist(activity, activity.playlist);
                Radio28677.updateList(activity, activity.getListView());
                if (sameCurrentPlaylist) {
                    // Make the service listen to this playlist.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                Radio28677.showsCacheState();
            }
            // Runs whether or not a playlist arrived, so the end of an expansion always clears the
            // spinner and the pending-refresh flag.
            activity.hideRefreshProgress();
        } else if ("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING hides the refresh progress; every other status leaves the views
                // alone.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
