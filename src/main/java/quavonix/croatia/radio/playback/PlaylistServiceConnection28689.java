/*
 * Connects a Radio28689 screen to the playback service and reconciles their playlists. On connect
 * it stores the service, sets isBound, updates the now-playing display and starts blinking if this
 * screen's playlist is playing but the service is paused. It then adopts the service's playlist
 * when it matches the local one, or hands the local playlist to the service when the service has
 * none, pushing the screen's playlist mode in both cases. When needsListRefresh is set it plays
 * the first track and clears the pending sync.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection28689 implements ServiceConnection {
   final Radio28689 radio;

   PlaylistServiceConnection28689(Radio28689 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      radio.isBound = true;
      Radio28689.showsElapsedTime();
      radio.updateNowPlaying();
      if(radio.audioService != null) {
         if(radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            Radio28689.startBlinking(radio);
         }
      }

      if(radio.playlist != null && radio.audioService != null) {
         Playlist servicePlaylist = radio.audioService.getPlaylist();
         // A service holding a copy of this screen's playlist replaces the local one; an empty or
         // null service playlist is instead given the local playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-empty service playlist that does not match is left alone: neither side is
            // replaced, and only the cache state is shown below.
            if(radio.playlist.matches(servicePlaylist)) {
               // From here on the screen and the adapter hold the service's own instance, so both
               // see the same list object.
               radio.playlist = servicePlaylist;
               radio.audioService.refresh();
               AudioService service = radio.audioService;
               Radio28689 activity = radio;
               service.setPlaylistMode(radio.getPlaylistMode());
               activity = radio;
               Radio28689.showsCacheState();
               PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            AudioService service = radio.audioService;
            Radio28689 activity = radio;
            service.setPlaylistMode(radio.getPlaylistMode());
         }

         Radio28689 activity = radio;
         Radio28689.showsCacheState();
         // Runs after the playlists have been reconciled, so the first track is played from the
         // synced playlist.
         if(radio.needsListRefresh) {
            Radio28689.playFirstTrack(radio);
            Radio28689.clearInitialSyncPending(radio);
         }

      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      radio.isBound = false;
   }
}
