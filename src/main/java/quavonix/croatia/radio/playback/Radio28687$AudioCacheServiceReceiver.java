/*
 * Accepts broadcasts and does nothing with them: onReceive has an empty body, so the activity
 * field it carries is never read here.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28687$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28687 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
