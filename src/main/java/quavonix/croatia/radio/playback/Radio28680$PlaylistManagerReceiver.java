/*
 * Handles playlist manager broadcasts for the activity. A loaded or expanded playlist replaces the
 * activity's playlist, gets repeat turned off and keeps the activity's current order, is synced
 * into the audio service and is redrawn in the list. A load also saves the playlist and refreshes
 * the now-playing display. A failed load starts an expansion instead, and the refresh spinner is
 * hidden after an expansion or an expansion error. The new playlist is taken from the manager's
 * static current playlist, not from the intent.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28680$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio28680 activity;

    public Radio28680$PlaylistManagerReceiver(Radio28680 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activity.playlist is replaced, because it compares the service's
            // playlist with the old one. It is also true when the service holds no playlist yet.
            boolean playing = activity.audioService != null &&
                ( ( activity.audioService.getPlaylist() == null ) ||
                    ( activity.audioService.getPlaylist().matches(activity.playlist) )
                );

            // Read before the swap so that the new playlist keeps the shuffle setting of the one
            // it replaces.
            PlaylistMode currentPlaylistMode = activity.getPlaylistOrder();
            // A null result leaves the current playlist and the list untouched.
            Playlist newPlaylist = Radio28680_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(RepeatMode.OFF);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.savePlaylist();
                // The hand-over is repeated when the service was on this playlist or had none.
                if(playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateNowPlaying();
                // A paused service gets the blinking time back after the display refresh.
                if(activity.audioService != null && activity.isPlayingPlaylist() &&
                    activity.audioService.getState() == PlayerState.Paused)
                {
                    activity.startTimeBlink();
                }
            }
        }
        else if("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to rebuilding the playlist through an expansion.
            activity.expandPlaylist();
        }
        else if("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = activity.audioService != null &&
                ( ( activity.audioService.getPlaylist() == null ) ||
                    ( activity.audioService.getPlaylist().matches(activity.playlist) )
                );

            PlaylistMode currentPlaylistMode = activity.getPlaylistOrder();
            Playlist newPlaylist = Radio28680_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(RepeatMode.OFF);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if(playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no playlist came back, so the spinner is taken down after every
            // expansion broadcast.
            activity.hideRefreshProgress();
        }
        else if("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
            if(status != null) {
                // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                // changes the display.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus) {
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
