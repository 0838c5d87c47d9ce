package quavonix.croatia.radio.ws;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and decides whether the activity's playlist or the service's playlist
 * wins.
 */
final class PlaylistServiceConnection28688 implements ServiceConnection {
   final Radio28688 radio;

   PlaylistServiceConnection28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      radio.serviceBound = true;
      Radio28688.syncStatus();
      radio.updatePlaybackUi();
      if(radio.audioService != null) {
         // A paused player on the active playlist is resumed as soon as the binding completes.
         if(radio.isPlaylistActive() && radio.audioService.getState() == PlayerState.Paused) {
            Radio28688.resumePlayback(radio);
         }
      }

      if(radio.playlist != null && radio.audioService != null) {
         Playlist servicePlaylist = radio.audioService.getPlaylist();
         // A service with a non-empty playlist may replace the local one; an empty or null service
         // playlist is instead given the local playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(radio.playlist.shouldReplace(servicePlaylist)) {
               // The adapter is given the service playlist too, so the list shows what the player
               // holds.
               radio.playlist = servicePlaylist;
               radio.audioService.commit();
               AudioService service = radio.audioService;
               Radio28688 activity = radio;
               service.setPlaybackToken(Radio28688.getPlaybackToken());
               activity = radio;
               Radio28688.getPlaybackToken();
               PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.updatePlaylist(servicePlaylist);
               }
            }
         } else {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.commit();
            AudioService service = radio.audioService;
            Radio28688 activity = radio;
            service.setPlaybackToken(Radio28688.getPlaybackToken());
         }

         Radio28688 activity = radio;
         Radio28688.getPlaybackToken();
         // A pending sync reloads the list and then restores the scroll position, in that order.
         if(radio.pendingSync) {
            Radio28688.reloadPlaylist(radio);
            Radio28688.restoreListPosition(radio);
         }
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      radio.serviceBound = false;
   }

}
