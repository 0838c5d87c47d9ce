/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's shared current-playlist slot, given the activity's playlist mode with repeat
 * OFF, synced into the audio service and shown in the list. A failed load falls back to expanding
 * the playlist from resources. A finished expansion and an ERROR_EXPANDING status both remove the
 * refresh spinner. Only a loaded playlist is saved again and refreshes the now-playing views.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28682$PlaylistManagerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean flag = true;
        String s = intent.getAction();
        if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // flag stays true only when a service exists and its playlist is either null or
            // matches the activity's current one. Because a null service clears flag, the
            // audioService calls guarded by it never run without a service.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))
            {
                flag = false;
            }
            RepeatMode repeatmode = RepeatMode.OFF;
            // The mode is read before activity.playlist is replaced, so the new playlist inherits
            // the old playlist's mode, or else the service's, or else SEQUENTIAL.
            PlaylistMode playlistmode1 = activity.getPlaylistMode();
            Playlist playlist = Radio28682_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlaylistMode(playlistmode1);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // Only a loaded playlist is saved here; expandPlaylist already asks the manager to
                // save after expanding through SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateNowPlaying();
                // When the load finds the service paused on this playlist, the animator is
                // started, the same as a Paused broadcast would do.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused && activity.progressAnimator != null)
                {
                    activity.progressAnimator.start();
                }
            }
        } else
        if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            activity.expandPlaylist();
        else
        if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s));
        else
        if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))
            {
                flag = false;
            }
            RepeatMode repeatmode2 = RepeatMode.OFF;
            PlaylistMode playlistmode3 = activity.getPlaylistMode();
            Playlist playlist2 = Radio28682_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null)
            {
                activity.playlist = playlist2;
                activity.playlist.setRepeatMode(repeatmode2);
                activity.playlist.setPlaylistMode(playlistmode3);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if (flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager returned no playlist, so every
            // PLAYLIST_EXPANDED broadcast ends the refresh progress.
            activity.hideRefreshProgress();
        } else
        if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String s1 = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
            if (s1 != null)
            {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING acts, and other error statuses leave the spinner as it is.
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                switch (playliststatus)
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }

    final Radio28682 activity;

    public Radio28682$PlaylistManagerReceiver(Radio28682 radio)
    {
        super();
        activity = radio;
    }
}
