/*
 * Answers whether the device lacks a usable network connection.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionChecks {

	/**
	 * Returns true when there is no active, connected network.
	 */
	public static boolean isNetworkUnavailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and an absent active network both count as unavailable, so
		// the method returns true instead of failing on null.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

}
