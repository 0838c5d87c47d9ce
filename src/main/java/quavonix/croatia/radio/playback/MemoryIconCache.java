/*
 * Stores icons as Bitmaps in a Picasso LruCache keyed by the icon id's decimal string, and wraps
 * them in new BitmapDrawables on read using a weakly held context's resources.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Storage and caching for {@link android.graphics.Bitmap} icons
 * backed by a {@link com.squareup.picasso.LruCache}.
 */
public final class MemoryIconCache implements IconCache {

	private final LruCache lruCache;
	private WeakReference contextRef = null;

	public MemoryIconCache(Context context) {
		lruCache = new LruCache(context);
		contextRef = new WeakReference(context);
	}

	public final Drawable getIcon(int iconId) {

		// Id 42 becomes key "42"; all three methods convert the same way, so their keys match.
		Bitmap bitmap = (Bitmap) lruCache.get(Integer.toString(iconId));

		/**
		 * create a Drawable just-in-time
		 */
		Resources resources = null;
		Context context;

		// If the context is gone this returns null even though hasIcon still reports true;
		// LoadWorker checks both, so it reloads the icon in that case.
		if ((contextRef != null) && (((context = (Context) contextRef.get()) != null))) {
			resources = context.getResources();
		}

		// Each call returns a separate BitmapDrawable over the same cached Bitmap.
		return ((bitmap != null) && (resources != null)) ? new BitmapDrawable(
				resources, bitmap) : null;
	}

	public final void putIcon(int iconId, Drawable drawable) {

		Bitmap bitmap;

		/**
		 * store only the Bitmap itself
		 */
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {

			// A drawable with an intrinsic size of 0 or -1, as a ColorDrawable reports, is drawn
			// into a 1-pixel side, because createBitmap rejects sizes below 1.
			bitmap = Bitmap.createBitmap(
					(drawable.getIntrinsicWidth() <= 0) ? 1 : drawable
							.getIntrinsicWidth(),
					(drawable.getIntrinsicHeight() <= 0) ? 1 : drawable
							.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);

			// This changes the bounds of the drawable the caller passed in.
			drawable.setBounds(0, 0, canvas.getWidth(),
					canvas.getHeight());
			drawable.draw(canvas);
		}

		/**
		 * put the Bitmap into the cache
		 */
		if (bitmap != null) {
			lruCache.set(Integer.toString(iconId), bitmap);
		}
	}

	public final boolean hasIcon(int iconId) {
		return (lruCache.get(Integer.toString(iconId)) != null);
	}
}
