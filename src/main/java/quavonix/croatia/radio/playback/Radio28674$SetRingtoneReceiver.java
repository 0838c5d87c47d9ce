/*
 * Listens for the two results of the ringtone-setting service, success and error, on behalf of the
 * parent activity. The activity registers it in onStart with a two-action filter and unregisters
 * it in onStop. The activity reference is fixed when the receiver is constructed.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*! \brief Receives status updates from setting the ringtone.
 */
	public class Radio28674$SetRingtoneReceiver extends BroadcastReceiver {		
		final Radio28674 activity;
		
		public Radio28674$SetRingtoneReceiver(Radio28674 parent) {
			super();
			activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Neither result is acted upon.
			if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
