/*
 * Mirrors the audio service's broadcasts onto the owning activity's controls. State changes reset
 * or refresh the seek bar, the elapsed-time text, the play/pause buttons, the periodic timer and
 * the track title. Position broadcasts move the seek bar and time text, text broadcasts set the
 * title, and error broadcasts show their message. Each broadcast is dropped unless the activity's
 * playlist is the one the service is playing. It writes the activity's package-visible fields and
 * views directly, which relies on delivery on the main thread, the default for receivers
 * registered without a handler.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28679$AudioServiceReceiver extends BroadcastReceiver {
   /**
    * The activity whose fields and views every accepted broadcast updates, fixed for the
    * receiver's lifetime.
    */
   final Radio28679 activity;

   public Radio28679$AudioServiceReceiver(Radio28679 radio) {
      this.activity = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BaseAdapter adapter;
      // isPlayingPlaylist is true only when the service and the playlist both exist and the
      // playlist matches the service's, so events from another playlist never touch this screen.
      if(this.activity.isPlayingPlaylist()) {
         if("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
            intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws IllegalArgumentException for a name with no matching constant
            // and NullPointerException when the STATE extra is missing.
            switch(PlayerState.valueOf(state)) {
            case Stopped:
               // onStop clears the cached seek bar, so it is looked up again here before being
               // reset.
               if(this.activity.seekBar == null) {
                  this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
               }

               if(this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }

               this.activity.setTimeText("0:00");
               this.activity.updatePlayButtons(false);
               // Only Paused starts playbackTimer; this and the other non-paused states stop it
               // and set the time view back to visible (0 is View.VISIBLE), whatever the timer
               // last did to it.
               if(this.activity.playbackTimer != null && this.activity.timeCurrentView != null) {
                  this.activity.playbackTimer.stop();
                  this.activity.timeCurrentView.setVisibility(0);
               }

               // The title is blanked only while it holds something other than the no-track text,
               // so that placeholder survives a stop.
               if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  this.activity.setTrackTitle("");
               }
               break;
            case Preparing:
               if(this.activity.audioService != null) {
                  // While preparing there is no position yet, so the service's now-playing text is
                  // shown at once and the time is reset to 0:00.
                  this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
               }

               this.activity.updatePlayButtons(true);
               if(this.activity.playbackTimer != null && this.activity.timeCurrentView != null) {
                  this.activity.playbackTimer.stop();
                  this.activity.timeCurrentView.setVisibility(0);
               }

               if(this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }

               this.activity.setTimeText("0:00");
               break;
            case Playing:
               // updateNowPlaying refreshes the time from the service and schedules the one-second
               // ticker while playing.
               this.activity.updateNowPlaying();
               this.activity.updatePlayButtons(true);
               if(this.activity.playbackTimer != null && this.activity.timeCurrentView != null) {
                  this.activity.playbackTimer.stop();
                  this.activity.timeCurrentView.setVisibility(0);
               }
               break;
            case Paused:
               this.activity.updatePlayButtons(false);
               if(this.activity.playbackTimer != null) {
                  this.activity.playbackTimer.start();
               }
            }

            // Every state change redraws the list, so the rows pick up the new player state.
            adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               // A missing position extra reads as 0. The formatted time is shown whether or not
               // the seek bar exists.
               int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               this.activity.setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
               this.activity.setTimeText(TimeFormatter.format(position));
            }
         } else if("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text2 = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
            // Non-empty text is replaced by "" while the service is stopped and the title is not
            // the no-track string. Empty or missing text becomes the no-track string.
            if(text2 != null && text2.length() != 0) {
               if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  text2 = "";
               }
            } else {
               text2 = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(text2);
         } else if("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
            String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title in place.
            if(text != null) {
               this.activity.setTrackTitle(text);
            }
         }
      }
   }
}
