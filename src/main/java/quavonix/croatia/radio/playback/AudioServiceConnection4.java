/*
 * Binds a Radio28686 screen to the playback service and brings the screen's playlist in line with
 * the service's playlist. On connect it stores the service, sets serviceBound, calls syncUiState
 * and refreshes the now-playing display. An empty or null service playlist is replaced by the
 * screen's playlist. A matching one is taken over by the screen and its adapter. Any other
 * playlist is left as it is. Disconnecting only clears serviceBound and leaves radio.audioService
 * as it was.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class AudioServiceConnection4
    implements ServiceConnection
{

   AudioServiceConnection4(Radio28686 radio28686)
   {
      radio = radio28686;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      // Casting to ServiceBinder means only a service with that binder type can be connected here;
      // any other throws ClassCastException.
      radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
      radio.serviceBound = true;
      Radio28686.syncUiState();
      radio.updateNowPlaying();
      // The time blinks only if the paused player holds this screen's playlist.
      if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
         Radio28686.resumeIfPaused(radio);
      // Both the screen's playlist and the service reference must be non-null before any
      // reconciling happens.
      if(radio.playlist != null && radio.audioService != null)
      {
         Playlist playlist = radio.audioService.getPlaylist();
         // When the service holds nothing, the screen's list goes in first, then refresh, then the
         // screen's playlist mode, in that order.
         if(playlist == null || playlist.size() == 0)
         {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            radio.audioService.setPlaylistMode(radio.getPlaylistMode());
         } else
         if(radio.playlist.matches(playlist))
         {
            // After a match the screen drops its own list for the service's instance, and the
            // adapter is switched to it as well.
            radio.playlist = playlist;
            radio.audioService.refresh();
            AudioService audioservice = radio.audioService;
            audioservice.setPlaylistMode(radio.getPlaylistMode());
            Radio28686.getCurrentIndex();
            ListAdapter listadapter = radio.getListAdapter();
            if(listadapter != null)
               ((PlaylistAdapter)listadapter).setPlaylist(playlist);
         }
         Radio28686.getCurrentIndex();
         // restoreListPosition and restorePlaybackState run only while needsListRestore is set,
         // and always in this order.
         if(radio.needsListRestore)
         {
            Radio28686.restoreListPosition(radio);
            Radio28686.restorePlaybackState(radio);
         }
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      radio.serviceBound = false;
   }

   final Radio28686 radio;
}
