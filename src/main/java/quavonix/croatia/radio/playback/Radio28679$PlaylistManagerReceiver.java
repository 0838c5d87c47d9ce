/*
 * Applies playlist-manager broadcasts to the activity. A loaded or expanded playlist is taken from
 * the manager's static current playlist, given repeat OFF and the activity's playlist mode, handed
 * to the service and bound to the list. A failed load starts an expansion, and an expansion error
 * only ends the progress indicator. Whether the service uses this playlist is checked before the
 * activity's playlist field is replaced, because afterwards the comparison would run against the
 * new object.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28679$PlaylistManagerReceiver extends BroadcastReceiver {
   /**
    * The activity whose playlist, service and list this receiver updates.
    */
   final Radio28679 activity;

   public Radio28679$PlaylistManagerReceiver(Radio28679 radio) {
      this.activity = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean serviceUsesPlaylist;
      Playlist updatedPlaylist;
      if("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // True when the service exists and either has no playlist yet or plays one matching the
         // activity's old playlist. The new playlist is pushed to the service only in that case.
         serviceUsesPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         // Repeat is reset to OFF on each load, whatever REPEAT_MODE the preferences hold.
         RepeatMode repeatMode = RepeatMode.OFF;
         // Read while the old playlist is still in place, so its shuffle mode carries over to the
         // new one.
         PlaylistMode mode = this.activity.getPlaylistMode();
         updatedPlaylist = Radio28679_PlaylistManager.getCurrentPlaylist();
         // With no current playlist in the manager, the activity keeps its old playlist and
         // nothing is refreshed.
         if(updatedPlaylist != null) {
            this.activity.playlist = updatedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(mode);
            this.activity.updateServicePlaylist(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            // Only the load path saves here. The expand path has the manager save through the
            // SAVE_AFTER_EXPANDING extra set by expandPlaylist.
            this.activity.savePlaylist();
            if(serviceUsesPlaylist) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }

            this.activity.updateNowPlaying();
            // If the service is paused on this playlist, the periodic timer is restarted here;
            // otherwise the receiver starts it only on a Paused state broadcast.
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused && this.activity.playbackTimer != null) {
               this.activity.playbackTimer.start();
            }
         }
      } else if("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // When no saved playlist could be loaded, it is rebuilt from resources by expansion,
         // which shows progress until PLAYLIST_EXPANDED or an expanding error arrives.
         this.activity.expandPlaylist();
      } else if("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         serviceUsesPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         RepeatMode repeatMode1 = RepeatMode.OFF;
         PlaylistMode mode1 = this.activity.getPlaylistMode();
         updatedPlaylist = Radio28679_PlaylistManager.getCurrentPlaylist();
         if(updatedPlaylist != null) {
            this.activity.playlist = updatedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode1);
            this.activity.playlist.setPlaylistMode(mode1);
            this.activity.updateServicePlaylist(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            if(serviceUsesPlaylist) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }
         }

         // Progress is hidden even when the manager had no playlist to hand over.
         this.activity.hideProgress();
      } else if("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
         if(status != null) {
            // valueOf throws for an unknown status name. Statuses other than ERROR_EXPANDING leave
            // the progress indicator as it is.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch(playlistStatus) {
            case ERROR_EXPANDING:
               this.activity.hideProgress();
            }
         }
      }

   }
}
