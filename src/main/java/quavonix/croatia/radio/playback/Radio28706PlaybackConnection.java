package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connecting, takes the service, syncs the UI and reconciles the activity playlist with the
 * service.
 */
final class Radio28706PlaybackConnection implements ServiceConnection {
    
	final Radio28706 radio;
	
    Radio28706PlaybackConnection(final Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      radio.audioService = ((ServiceBinder<AudioService>) service).getService();
      radio.serviceConnected = true;
      radio.syncServiceState();
      radio.updatePlaybackUi();
      // A paused service playing this playlist is resumed.
      if (radio.audioService != null && radio.isServicePlayingPlaylist()) {
        if (radio.audioService.getPlayerState() == PlayerState.Paused) {
          radio.resumePausedPlayback();
        }
      }
      if (radio.playlist != null && radio.audioService != null) {
        Playlist serviceList = radio.audioService.getPlaylist();
        // An empty service takes the activity playlist; a different non-empty one replaces the
        // activity playlist and list adapter.
        if (serviceList == null || serviceList.size() == 0) {
          radio.audioService.setPlaylist(radio.playlist);
          radio.audioService.refresh();
          radio.audioService.setPlaylistId(radio.getPlaylistId());
        } else {
          if (radio.playlist.isDifferentFrom(serviceList)) {
            radio.playlist = serviceList;
            radio.audioService.refresh();
            radio.audioService.setPlaylistId(radio.getPlaylistId());
            Radio28706.getPlaylistId();
            PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        Radio28706.getPlaylistId();
        // Selection and scroll position are restored only while the initial sync is pending.
        if (radio.initialSyncPending) { 
          radio.restoreSelection();
          radio.restoreScrollPosition();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      radio.serviceConnected = false;
    }
    
  }
