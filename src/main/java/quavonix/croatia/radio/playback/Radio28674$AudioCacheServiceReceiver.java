package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*! \brief Receives broadcasts from the audio caching service; they are currently ignored.
 */
	public class Radio28674$AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio28674 activity;
		/**
		 * Every broadcast is ignored, and activity is never assigned in this class.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}		
	};
