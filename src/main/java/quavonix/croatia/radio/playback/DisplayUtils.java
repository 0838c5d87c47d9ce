package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size helpers.
 */
public final class DisplayUtils {
  /**
   * @param context The Context to read the display metrics from
   * @return True if the display is taller than 500 pixels, or if no metrics are available
   */
  @SuppressWarnings("deprecation")
  public static boolean isLargeScreen(final Context context) {
    // Starts with empty metrics so a null context still reaches the final check.
    DisplayMetrics metrics = new DisplayMetrics();
    if (context != null) {
      if (context instanceof Activity) {
        ((Activity) context).getWindowManager().getDefaultDisplay()
            .getMetrics(metrics);
      } else {
        Resources r = context.getResources();
        metrics = (r != null) ? r.getDisplayMetrics() : new DisplayMetrics();
      }
    }
    // A null context counts as a large screen; otherwise the height must exceed 500 pixels.
    return (context != null && metrics != null) ? metrics.heightPixels > 500 : true;
  }
  
}
