/*
 * Connects a Radio28684 screen to the audio service: on connect it stores the service, marks it
 * bound, refreshes the time display, and reconciles the screen's playlist with the service's. A
 * playlist that does not match the service's is left alone, so the service keeps playing its own
 * list.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class AudioServiceConnection28684
    implements ServiceConnection
{

   AudioServiceConnection28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
      radio.serviceBound = true;
      radio.updateTimeDisplay();
      // A paused player blinks the time only when it is playing this screen's playlist.
      if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
         radio.startTimeAnimation();
      if(radio.playlist != null && radio.audioService != null)
      {
         Playlist playlist = radio.audioService.getPlaylist();
         // A null or empty service playlist counts as none, so this screen's list is pushed and
         // its playlist mode applied.
         if(playlist == null || playlist.size() == 0)
         {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            radio.audioService.setPlaylistMode(radio.getPlaylistMode());
         } else
         if(radio.playlist.matches(playlist))
         {
            // For a matching list the screen adopts the service's instance and points the adapter
            // at it, so both show one object.
            radio.playlist = playlist;
            radio.audioService.refresh();
            radio.audioService.setPlaylistMode(radio.getPlaylistMode());
            ListAdapter listadapter = radio.getListAdapter();
            if(listadapter != null)
               ((PlaylistAdapter)listadapter).setPlaylist(playlist);
         }
         // On a fresh start the first track is played once the service is bound.
         if(radio.restoreListPending)
         {
            radio.playTrack(0);
            radio.restoreListPending = false;
         }
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      // Only the bound flag is cleared; the audioService field keeps its last value.
      radio.serviceBound = false;
   }

   final Radio28684 radio;
}
