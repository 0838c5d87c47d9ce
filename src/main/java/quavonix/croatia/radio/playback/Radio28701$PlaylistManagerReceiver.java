/*
 * Completes the playlist requests that the activity sends to the playlist manager service. A
 * loaded or expanded list is read from the manager's static current playlist, given repeat OFF and
 * the activity's playlist mode, handed to the audio service and shown in the list. A failed load
 * starts an expansion instead. The expansion's completion, or an ERROR broadcast carrying
 * ERROR_EXPANDING, hides the refresh progress.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28701$PlaylistManagerReceiver extends BroadcastReceiver {
  final Radio28701 activity;

  public Radio28701$PlaylistManagerReceiver(Radio28701 radio) {
    this.activity = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int restartService = 1;
    String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Checked against the activity's old playlist, before it is replaced below. restartService
      // drops to 0 when there is no service or when the service holds a different list, so the new
      // list is pushed again after syncing only when the service holds no list or this same one;
      // that also keeps the later call off a null service.
      if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
          && !this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
        restartService = 0;
      }
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      Playlist playlist = Radio28701_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        this.activity.syncServicePlaylist(this.activity.playlist);
        this.activity.updateListAdapter(this.activity.getListView());
        // Only the load path saves the list again; the expansion path leaves saving to the
        // manager.
        this.activity.savePlaylist();
        if (restartService != 0) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
        this.activity.updateNowPlaying();
        if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
            && this.activity.audioService.getState() == PlayerState.Paused) {
          this.activity.startTimeBlink();
        }
      }
    } else if ("quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      this.activity.expandPlaylist();
    } else if ("quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
          && !this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
        restartService = 0;
      }
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.activity.getPlaylistMode();
      Playlist playlist = Radio28701_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlaylistMode(playlistMode);
        this.activity.syncServicePlaylist(this.activity.playlist);
        this.activity.updateListAdapter(this.activity.getListView());
        if (restartService != 0) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
      }
      // Runs even when the manager returned no playlist, so the progress shown by expandPlaylist
      // is cleared either way.
      this.activity.hideProgress();
    } else if (!"quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
      if (status != null) {
        // An unknown status name makes valueOf throw.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus) {
          case ERROR_EXPANDING:
            this.activity.hideProgress();
            break;
          default:
            break;
        }
      }
    }
  }
}
