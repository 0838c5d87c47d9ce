/*
 * Takes the ringtone service's RINGTONE_SET and ERROR broadcasts, which the activity registers it
 * for in onStart; onReceive does nothing with them.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28705$SetRingtoneReceiver extends BroadcastReceiver {
		final Radio28705 activity;
		
		public Radio28705$SetRingtoneReceiver(Radio28705 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// ringtone results need no handling here
		}
	}
