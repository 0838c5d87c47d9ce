package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; it ignores them.
 */
public class Radio28703$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The field is never set and onReceive does nothing.
	 */
	Radio28703 outerActivity;

	/**
	 * Receives audio cache broadcasts.
	 * 
	 * @param context
	 *          the context in which the receiver is running.
	 * @param intent
	 *          the intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
