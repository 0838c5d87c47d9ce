/*
 * Applies the playlist manager service's results to the Radio28684 screen. A loaded or expanded
 * playlist is read from the manager's static current-playlist slot and given the activity's
 * playlist mode, with repeat forced off. It is then merged with the audio service's state and
 * bound to the list. A failed load starts an expansion, and an expansion error stops the refresh
 * spinner. Loading also saves the playlist again, while expansion hides the spinner instead.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28684$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Radio28684 activity;

    public Radio28684$PlaylistManagerReceiver(Radio28684 radio)
    {
        super();
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean reassign = true;
        String s = intent.getAction();
        if("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // This is decided before activity.playlist is replaced. The new playlist is pushed to
            // the service only when the service exists and either holds no playlist or holds one
            // matching the activity's previous playlist. If the service holds some other playlist,
            // that playlist stays in place.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))
                reassign = false;
            RepeatMode repeatmode = RepeatMode.OFF;
            // The mode is read from the old playlist, so shuffle or sequential mode carries over
            // to the new one.
            PlaylistMode playlistmode = activity.getPlaylistMode();
            Playlist playlist = Radio28684_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlaylistMode(playlistmode);
                activity.syncPlaylistWithService(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.savePlaylist();
                if(reassign)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateTimeDisplay();
                // updateTimeDisplay never starts the time animation, so a paused track of this
                // playlist restarts it here.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    activity.startTimeAnimation();
            }
        } else
        if("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            // A failed load falls back to building the playlist by expansion; the expansion's
            // broadcasts are handled by the branches below.
            activity.expandPlaylist();
        } else
        if("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))
                reassign = false;
            RepeatMode repeatmode1 = RepeatMode.OFF;
            PlaylistMode playlistmode1 = activity.getPlaylistMode();
            Playlist playlist1 = Radio28684_PlaylistManager.getCurrentPlaylist();
            if(playlist1 != null)
            {
                activity.playlist = playlist1;
                activity.playlist.setRepeatMode(repeatmode1);
                activity.playlist.setPlaylistMode(playlistmode1);
                activity.syncPlaylistWithService(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if(reassign)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else
        if(!"quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String s1 = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
            if(s1 != null)
                switch(PlaylistStatus.valueOf(s1))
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
