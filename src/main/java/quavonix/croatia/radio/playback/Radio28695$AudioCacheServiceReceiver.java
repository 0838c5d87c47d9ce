/*
 * Broadcast receiver that keeps a reference to the player activity; onReceive copies that
 * reference into a local and does nothing with the intent.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache service broadcasts.
 */
public class Radio28695$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio28695 activity;

	@Override
	public void onReceive(Context context, Intent intent) {

		Radio28695 activityRef = activity;

	} // end onReceive

}
