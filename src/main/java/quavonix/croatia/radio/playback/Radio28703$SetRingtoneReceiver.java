package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that handles ringtone-related messages.
 */
public class Radio28703$SetRingtoneReceiver extends BroadcastReceiver {
  /**
   * Both actions are received and neither changes anything.
   */
  final Radio28703 outerActivity;

  public Radio28703$SetRingtoneReceiver(Radio28703 podcastActivity) {
    super();
    outerActivity = podcastActivity;
  }

  /**
   * Receives and handles events from SetRingtone service.
   * 
   * @param context the context in which the receiver is running.
   * @param intent the intent being received.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action;

    action = intent.getAction();

		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		}
		else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do.
		}
  }
}
