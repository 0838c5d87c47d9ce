/*
 * Broadcast receiver holding a Radio28693 reference set from outside; onReceive only copies it to
 * a local and acts on no intent.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28693$AudioCacheServiceReceiver
    extends BroadcastReceiver {
    Radio28693 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Radio28693 ACTIVITY = activity;

    }
}
