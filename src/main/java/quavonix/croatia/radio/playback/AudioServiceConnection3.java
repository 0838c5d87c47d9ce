/*
 * Binds a Radio28685 screen to the playback service and brings the screen's playlist in line with
 * the service's playlist. On connect it stores the service, sets serviceBound and refreshes the
 * now-playing display. If the service has no playlist, the screen's playlist is installed in the
 * service. If the two lists match, the screen adopts the service's instance. Any other playlist is
 * left alone. On disconnect only serviceBound is cleared; this callback does not reset
 * radio.audioService.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class AudioServiceConnection3
    implements ServiceConnection
{

   AudioServiceConnection3(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      // The binder is cast to ServiceBinder, so a service returning any other binder type makes
      // this throw ClassCastException.
      radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
      radio.serviceBound = true;
      Radio28685.isProgressShown();
      radio.updateNowPlaying();
      // A paused player gets the time blinking only when it is playing this screen's playlist.
      if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
         Radio28685.startProgressTimer(radio);
      // Nothing below runs unless the screen already has a playlist and the service reference is
      // non-null.
      if(radio.playlist != null && radio.audioService != null)
      {
         Playlist playlist = radio.audioService.getPlaylist();
         // A null or empty service playlist counts as free. The screen's list is installed first,
         // then refreshed, then given the screen's mode.
         if(playlist == null || playlist.size() == 0)
         {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            radio.audioService.setPlaylistMode(radio.getPlaylistMode());
         } else
         if(radio.playlist.matches(playlist))
         {
            // On a match the screen takes the service's own object, and the adapter is pointed at
            // it, so the screen, the adapter and the service all hold one Playlist.
            radio.playlist = playlist;
            radio.audioService.refresh();
            AudioService audioservice = radio.audioService;
            audioservice.setPlaylistMode(radio.getPlaylistMode());
            Radio28685.isCacheShown();
            ListAdapter listadapter = radio.getListAdapter();
            if(listadapter != null)
               ((PlaylistAdapter)listadapter).setPlaylist(playlist);
         }
         Radio28685.isCacheShown();
         // Runs only when initialLoad is set. playFirstTrack is called before clearInitialLoad.
         if(radio.initialLoad)
         {
            Radio28685.playFirstTrack(radio);
            Radio28685.clearInitialLoad(radio);
         }
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      radio.serviceBound = false;
   }

   final Radio28685 radio;
}
