/*
 * Connects Radio28676 to the bound AudioService and brings the two into agreement. On connect it
 * stores the service, marks it bound and updates now-playing. It resumes if the service is paused
 * on this playlist, then reconciles playlists and applies a pending refresh once. On disconnect it
 * only clears the bound flag and leaves audioService assigned.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnection
    implements ServiceConnection
{

    PlayerConnection(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        Radio28676.ensureStarted();
        radio.updateNowPlaying();
        if(radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            Radio28676.resumePlayback(radio);
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty service receives this screen's playlist. A matching one is adopted instead,
            // so screen, adapter and service share one instance. A different non-empty playlist is
            // left untouched.
            if(playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                AudioService audioservice = radio.audioService;
                audioservice.setPlaylistMode(radio.currentPlaylistMode());
            } else
            if(radio.playlist.matches(playlist))
            {
                radio.playlist = playlist;
                radio.audioService.refresh();
                AudioService audioservice1 = radio.audioService;
                audioservice1.setPlaylistMode(radio.currentPlaylistMode());
                radio.currentPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            radio.currentPlaylistMode();
            // The flag is reset right after applying, so a later reconnect does not apply the same
            // refresh again.
            if(radio.needsPlaylistRefresh)
            {
                Radio28676.applyPendingRefresh(radio);
                Radio28676.resetRefreshFlag(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio28676 radio;
}
