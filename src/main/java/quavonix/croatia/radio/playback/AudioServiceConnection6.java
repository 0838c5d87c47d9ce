/*
 * Connects a Radio28707 screen to the playback service. On connect it stores the service, marks it
 * bound, refreshes the playback UI and resumes a paused session of this playlist. It then
 * reconciles the screen's playlist with the one the service holds: an empty service gets the
 * screen's playlist, and a matching service copy replaces the screen's own. On disconnect only
 * serviceBound is cleared, so radio.audioService still holds its last reference.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection6 implements ServiceConnection {
    
    final Radio28707 radio;
    
    AudioServiceConnection6(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        // The binder must be a ServiceBinder wrapping an AudioService, or this cast throws
        // ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        Radio28707.ensureListReady();
        radio.updatePlaybackUi();
        
        // this playlist is active while the player is paused
        if (radio.audioService != null && radio.isPlayingThisPlaylist() &&
                radio.audioService.getState() == PlayerState.Paused)
        {
            radio.resumePausedPlayback();
        }
        
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
        
            // A service playlist with zero items counts as none: the screen's playlist is
            // installed, refreshed and given the screen's order mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
            }
            else if (radio.playlist.matches(servicePlaylist))
            {
                // When the service holds a copy of this screen's playlist, its copy wins and the
                // adapter is pointed at it so the list shows what will play.
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistOrder());
                radio.getPlaylistOrder();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            radio.getPlaylistOrder();
            
            // Sits inside the playlist-and-service guard, so the restart from index 0 and the
            // position restore only happen once both exist.
            if (radio.listNeedsRefresh)
            {
                radio.playTrack(0);
                radio.restoreSavedPosition();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        radio.serviceBound = false;
    }
    
}
