/*
 * Connects a Radio28688 screen to the playback service and reconciles their playlists. On connect
 * it stores the service, marks the screen bound, updates the playback UI and starts blinking if
 * this screen's playlist is active but paused. It then adopts the service's playlist when it
 * matches the local one, or hands the local playlist to the service when the service has none,
 * pushing the screen's playlist mode in both cases. A pending initial sync is finished last by
 * playing the first track and clearing the flag.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection28688 implements ServiceConnection {
   final Radio28688 radio;

   PlaylistServiceConnection28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      radio.serviceBound = true;
      Radio28688.showsElapsedTime();
      radio.updatePlaybackUi();
      if(radio.audioService != null) {
         if(radio.isPlaylistActive() && radio.audioService.getState() == PlayerState.Paused) {
            Radio28688.startBlinking(radio);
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
               Radio28688 activity = radio;
               service.setPlaylistMode(radio.getPlaylistMode());
               activity = radio;
               Radio28688.showsCacheState();
               PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            AudioService service = radio.audioService;
            Radio28688 activity = radio;
            service.setPlaylistMode(radio.getPlaylistMode());
         }

         Radio28688 activity = radio;
         Radio28688.showsCacheState();
         // Runs after the playlists have been reconciled, so the first track is played from the
         // synced playlist.
         if(radio.pendingSync) {
            Radio28688.playFirstTrack(radio);
            Radio28688.clearInitialSyncPending(radio);
         }
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      radio.serviceBound = false;
   }

}
