/*
 * Matches the ringtone service's RINGTONE_SET and ERROR broadcasts for one activity and takes no
 * action on either. onStart registers it and onStop unregisters it.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28706$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio28706 activity;

		public Radio28706$SetRingtoneReceiver(Radio28706 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
