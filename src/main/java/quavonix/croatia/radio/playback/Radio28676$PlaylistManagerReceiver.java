/*
 * Applies the playlist manager service's results to the playlist activity. A loaded or expanded
 * playlist is fetched from the manager's static current playlist, becomes the activity's playlist
 * with repeat forced off and the shuffle mode kept, is synced into the player service and is shown
 * in the list. A loaded playlist is also saved back to disk and may restart the paused-controls
 * task. A failed load starts an expansion, and an expansion error or an expansion with no result
 * hides the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28676$PlaylistManagerReceiver extends BroadcastReceiver {
  /**
   * Final and set once in the constructor; the handlers read and replace this activity's playlist
   * field.
   */
  final Radio28676    activity;

  public Radio28676$PlaylistManagerReceiver(
    Radio28676   activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(
    Context  context,
    Intent   intent)
  {
    String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before the activity's playlist is replaced: true when the service has no playlist
      // or its playlist matches the old one. It stays false without a bound service, so the later
      // audioService calls only run when the service exists.
      boolean playing = false;
      if (activity.audioService != null) {
        Playlist audioServicePlaylist = activity.audioService.getPlaylist();
        playing = audioServicePlaylist == null || audioServicePlaylist.matches(activity.playlist);
      }
      // Repeat is reset to OFF on every load, while the playlist mode is read before the
      // replacement and so carries over from the old playlist (or the service, or SEQUENTIAL).
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = activity.currentPlaylistMode();

      Playlist loadedPlaylist = Radio28676_PlaylistManager.getCurrentPlaylist();
      // Without a current playlist from the manager, nothing changes and, unlike the expanded
      // case, the refresh spinner is left as it is.
      if (loadedPlaylist == null) {
        return;
      }

      activity.playlist = loadedPlaylist;
      
      activity.playlist.setRepeatMode(repeatMode);
      activity.playlist.setPlaylistMode(playlistMode);
      // Syncing before the list refresh lets the new playlist take the service's current index and
      // player state before rows are drawn.
      activity.syncServicePlaylist(activity.playlist);

      activity.refreshList(activity.getListView());
      // Updates the playlist on-disk:
      activity.savePlaylist();

      // When the service was on this playlist (or had none), it is switched to the loaded instance
      // so both share one object.
      if (playing) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
      }
      activity.updateNowPlaying();
      if (activity.audioService != null) {
        // A paused session on this playlist restarts the periodic controls task, matching what a
        // Paused state broadcast does.
        if (activity.isPlayingThisPlaylist()) {
          PlayerState state = activity.audioService.getState();
          if (state == PlayerState.Paused) {
            if (activity.controlsFader != null) {
              activity.controlsFader.start();
            }
          }
        }
      }
    } // PLAYLIST_LOADED

    else if ("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // A failed load falls back to building the playlist again through the manager's expand
      // action.
      activity.expandPlaylist();
    }

    else if ("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }

    else if ("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean playing = false;
      if (activity.audioService != null) {
        Playlist audioServicePlaylist = activity.audioService.getPlaylist();
        playing = audioServicePlaylist == null || audioServicePlaylist.matches(activity.playlist);
      }
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = activity.currentPlaylistMode();

      Playlist loadedPlaylist = Radio28676_PlaylistManager.getCurrentPlaylist();
      // The spinner started by expandPlaylist is hidden even when no playlist came back.
      if (loadedPlaylist == null) {
        activity.hideRefreshProgress();
        return;
      }

      activity.playlist = loadedPlaylist;
      
      activity.playlist.setRepeatMode(repeatMode);
      activity.playlist.setPlaylistMode(playlistMode);
      activity.syncServicePlaylist(activity.playlist);

      activity.refreshList(activity.getListView());

      if (playing) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
      }

      // Expansion asks the manager to save afterwards, so unlike the loaded case no savePlaylist
      // call follows here.
      activity.hideRefreshProgress();
    } // PLAYLIST_EXPANDED

    else if ("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.ERROR".equals(action)) {
      // The STATUS extra names a PlaylistStatus constant; a missing extra skips the switch, and an
      // unknown name makes valueOf throw.
      String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
      if (statusText != null) {
        // Only ERROR_EXPANDING has an effect: it hides the refresh spinner so it does not keep
        // spinning after a failed expansion.
        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        switch (status) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;

          default:
            break;
        }
      }
    } // ERROR

  } // onReceive(Context, Intent)
} // class Radio28676$PlaylistManagerReceiver
