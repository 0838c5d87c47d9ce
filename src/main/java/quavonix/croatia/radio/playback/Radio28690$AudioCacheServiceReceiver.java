/*
 * Receiver tied to a Radio28690 activity through its activity field; onReceive reads nothing from
 * the intent.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio28690 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
