/*
 * Icon store keyed by integer id, queried and filled by LoadWorker.
 */
package quavonix.croatia.radio.playback;

import android.graphics.drawable.Drawable;

public interface IconCache {
	Drawable getIcon(int id);

	void putIcon(int id, Drawable drawable);

	boolean hasIcon(int id);
}
