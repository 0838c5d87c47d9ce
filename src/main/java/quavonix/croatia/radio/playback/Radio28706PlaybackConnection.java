/*
 * Binds the playback service to the activity. On connect it stores the service, updates the UI and
 * starts the progress blink if the service is paused on this playlist. It then reconciles the two
 * playlists and, while initialSyncPending is set, plays the first track. Disconnecting only clears
 * serviceConnected; the audioService field keeps its value.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28706PlaybackConnection implements ServiceConnection {
    
	final Radio28706 radio;
	
    Radio28706PlaybackConnection(final Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      radio.audioService = ((ServiceBinder<AudioService>) service).getService();
      radio.serviceConnected = true;
      Radio28706.shouldUpdateProgress();
      radio.updatePlaybackUi();
      // isServicePlayingPlaylist is checked first, so a pause on another playlist does not start
      // the blink.
      if (radio.audioService != null && radio.isServicePlayingPlaylist()) {
        if (radio.audioService.getState() == PlayerState.Paused) {
          Radio28706.startProgressBlink(radio);
        }
      }
      if (radio.playlist != null && radio.audioService != null) {
        Playlist serviceList = radio.audioService.getPlaylist();
        // An empty service takes the activity playlist; a non-empty copy of this screen's playlist
        // replaces the activity playlist and list adapter.
        if (serviceList == null || serviceList.size() == 0) {
          radio.audioService.setPlaylist(radio.playlist);
          radio.audioService.refresh();
          radio.audioService.setPlaylistMode(radio.getPlaylistMode());
        } else {
          // A non-empty service playlist that does not match is left as is, and the activity keeps
          // its own list and adapter.
          if (radio.playlist.matches(serviceList)) {
            radio.playlist = serviceList;
            radio.audioService.refresh();
            radio.audioService.setPlaylistMode(radio.getPlaylistMode());
            Radio28706.shouldRefreshCache();
            PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        Radio28706.shouldRefreshCache();
        // Skipped when the activity has no playlist; clearing the flag afterwards stops later
        // reconnects from restarting playback.
        if (radio.initialSyncPending) { 
          Radio28706.playFirstTrack(radio);
          Radio28706.clearInitialSyncPending(radio);
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      radio.serviceConnected = false;
    }
    
  }
