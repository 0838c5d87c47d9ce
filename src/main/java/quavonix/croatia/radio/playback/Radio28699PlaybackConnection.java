/*
 * Handles the binding to the playback service. On connect it stores the service, syncs and redraws
 * the playback UI, then reconciles playlists so that the screen and the service work on one list.
 * On disconnect only the bound flag is cleared.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28699PlaybackConnection
  implements ServiceConnection
{
  final Radio28699 radio;
  
  Radio28699PlaybackConnection(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.radio.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.radio.serviceBound = true;
    Radio28699.syncPlaybackState();
    this.radio.refreshPlaybackUi();
    // The time display starts blinking only when the player is paused on this screen's playlist.
    if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist()) && (this.radio.audioService.getState() == PlayerState.Paused)) {
      this.radio.startTimeBlink();
    }
    if ((this.radio.playlist != null) && (this.radio.audioService != null))
    {
      Playlist servicePlaylist = this.radio.audioService.getPlaylist();
      // A non-empty service playlist is adopted, replacing the screen's own object, only when it
      // matches. A non-matching one is left with the service and nothing is pushed.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // Adopt the playlist the service is already holding
        if (this.radio.playlist.matches(servicePlaylist))
        {
          this.radio.playlist = servicePlaylist;
          this.radio.audioService.refresh();
          this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
          Radio28699.getSelectedIndex();
          PlaylistAdapter listAdapter = (PlaylistAdapter)this.radio.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        // A null or empty service playlist is replaced by the screen's playlist, then refreshed
        // and given the screen's mode.
        this.radio.audioService.setPlaylist(this.radio.playlist);
        this.radio.audioService.refresh();
        this.radio.audioService.setPlaylistMode(this.radio.getPlaylistMode());
      }
      Radio28699.getSelectedIndex();
      // When needsSync is set, list and player state are restored only after the playlists are
      // settled.
      if (this.radio.needsSync)
      {
        Radio28699.restoreListState(this.radio);
        Radio28699.restorePlayerState(this.radio);
      }
    }
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.radio.serviceBound = false;
  }
}
