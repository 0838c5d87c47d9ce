package quavonix.croatia.radio.playback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. This build is for Google Play, so the Amazon and vendor stores are off.
 */
final class MarketLauncher {
    /**
     * Always false in this build, so the Amazon path is never taken.
     */
    static boolean isAmazonMarket() {
        return false;
    }

    static String getAmazonAppId(String linkCode) {
        return "";
    }

    static boolean isVendorMarket() {
        return false;
    }

    /**
     * Always null, so callers must handle having no resolved link.
     */
    static String resolveMarketLink(Context context, String linkCode) {
        return null;
    }

    /**
     * Opens the store app's link, or the web link when no app handles it.
     */
    static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            // The store app's link is tried first.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // If no app handles the web link either, this second call throws
            // ActivityNotFoundException to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
