/*
 * Receives audio cache service broadcasts; onReceive only copies the activity field into a local
 * and acts on nothing in the intent.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast Receiver for AudioCache Service broadcasts **/
public class Radio28689$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28689 activity;
	
	@Override
    public void onReceive (Context context, Intent intent) {
		Radio28689 activity = this.activity;
    }
}
