/*
 * Opens a store page for the link code read from resources, choosing Amazon, a vendor store or
 * Google Play according to MarketLauncher's checks, and passing each store an app-scheme link and
 * a web fallback.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market11061 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        final String linkCode = res.getString(R.string.Market11061_sublink);
        if (MarketLauncher.isAmazonMarket()) {
            final String id = MarketLauncher.getAmazonAppId(linkCode);
            // An empty Amazon id shows a short toast instead of opening anything.
            if (id.length() > 0) {
                // run for amazon app-store
                MarketLauncher.openMarketLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isVendorMarket()) {
            final String id = MarketLauncher.resolveMarketLink(context, linkCode);
            // A null or empty resolved link is ignored with no message.
            if (id != null && !id.equals("")) {
                MarketLauncher.openMarketLink(context, id, id);
            }
        } else {
            // run for google play store
            final boolean useGooglePlayStorePrefixes = !linkCode.startsWith("details?") && !linkCode.startsWith("developer?");
            MarketLauncher.openMarketLink(context,
                    "market://" + linkCode,
                    useGooglePlayStorePrefixes ? "http://play.google.com/store/" + linkCode : "http://play.google.com/store/apps/" + linkCode);
        }
    }
}
