/*
 * When the dialog is cancelled while an info task exists, cancels that task, calls the radio's
 * refreshTrackInfo and resetTrackInfo helpers and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TaskCancelListener28688 implements DialogInterface.OnCancelListener {
   final Radio28688 radio;

   TaskCancelListener28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(radio.infoTask != null) {
         // cancel(true) allows the task's running thread to be interrupted; with no task the
         // listener does nothing.
         radio.infoTask.cancel(true);
         Radio28688.refreshTrackInfo(radio);
         Radio28688.resetTrackInfo(radio);
         radio.removeDialog(3);
      }
   }
}
