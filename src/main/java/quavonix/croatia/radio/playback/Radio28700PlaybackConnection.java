/*
 * Handles the playback service binding for this screen. On connect it stores the service,
 * refreshes now-playing, and reconciles the screen's playlist with the one the service holds.
 * Disconnect only clears the bound flag.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28700PlaybackConnection
  implements ServiceConnection
{
  final Radio28700 radio;
  
  Radio28700PlaybackConnection(Radio28700 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.radio.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.radio.serviceBound = true;
    // Playback state is synced and now-playing refreshed before any playlist work.
    Radio28700.syncPlaybackState();
    this.radio.updateNowPlaying();
    // The time blinks only for a paused player that is playing this screen's playlist.
    if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist()) && (this.radio.audioService.getState() == PlayerState.Paused)) {
      Radio28700.resumePlayback(this.radio);
    }
    if ((this.radio.playlist != null) && (this.radio.audioService != null))
    {
      Playlist servicePlaylist = this.radio.audioService.getPlaylist();
      // A non-empty service playlist is taken over only when it matches the screen's; otherwise
      // neither side's playlist changes.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // Adopt the playlist the service is already holding
        if (this.radio.playlist.matches(servicePlaylist))
        {
          this.radio.playlist = servicePlaylist;
          this.radio.audioService.refresh();
          this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
          Radio28700.getSelectedIndex();
          PlaylistAdapter listAdapter = (PlaylistAdapter)this.radio.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        // An empty or null service playlist receives the screen's list, then a refresh and the
        // screen's mode.
        this.radio.audioService.setPlaylist(this.radio.playlist);
        this.radio.audioService.refresh();
        this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
      }
      Radio28700.getSelectedIndex();
      // While initialLoadPending is set, track 0 is played before the saved player state is
      // restored.
      if (this.radio.initialLoadPending)
      {
        this.radio.playTrack(0);
        Radio28700.restorePlayerState(this.radio);
      }
    }
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.radio.serviceBound = false;
  }
}
