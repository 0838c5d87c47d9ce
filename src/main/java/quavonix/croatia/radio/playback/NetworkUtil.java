package quavonix.croatia.radio.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. The no-argument checks use the application context that AudioCacheService sets when
 * it is created.
 */
final class NetworkUtil {
    /**
     * Null until AudioCacheService sets it, and the checks throw NullPointerException if they are
     * called before that.
     */
    static Context context;

    private NetworkUtil() {
    }

    /**
     * True when a network is connected.
     */
    static boolean isConnected() {
        // With no active network this is null, which counts as not connected.
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    static boolean isWifiConnected() {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Mobile and other network types give false even when they are connected.
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
