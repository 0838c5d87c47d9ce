/*
 * On binding to the playback service, stores the service, restores saved state and resumes a
 * paused session of this playlist. It then reconciles the activity's playlist with the service's.
 * Disconnection only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4
    implements ServiceConnection
{

    PlaybackServiceConnection4(Radio28709 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        Radio28709.loadSavedState();
        radio.refreshPlayback();
        if (radio.audioService != null)
            if (radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
                Radio28709.resumePlayback(radio);
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // If the service playlist is missing or empty, it receives the activity's playlist. If
            // it matches, it replaces both the activity's instance and the adapter's, so all three
            // share one object. A different non-empty playlist is left in the service.
            if (playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());
            } else
            if (radio.playlist.matches(playlist))
            {
                radio.playlist = playlist;
                radio.audioService.refresh();
                radio.audioService.setPlaylistMode(radio.getPlaylistMode());
                radio.getPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            radio.getPlaylistMode();
            // On the first resume, playback starts at track 0 before the list state is restored.
            if (radio.firstResume)
            {
                radio.playTrack(0);
                Radio28709.restoreListState(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio28709 radio;
}
