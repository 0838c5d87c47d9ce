package quavonix.croatia.radio.playback;

import android.graphics.drawable.Drawable;

/**
 * Simple target for receiving {@link android.graphics.drawable.Drawable} objects.
 */
public interface DrawableTarget {

	/**
	 * IconLoader deliveries call this on the handler's thread.
	 */
	void setDrawable(Drawable drawable);
}
