/*
 * Runnable that LoadWorker posts to the loader's Handler to hand a freshly loaded drawable to the
 * request's target on the handler's thread.
 */
package quavonix.croatia.radio.playback;

import android.graphics.drawable.Drawable;

final class DeliverDrawable implements Runnable {
	final LoadWorker worker;
	final LoadRequest request;
	final Drawable drawable;

	DeliverDrawable(LoadWorker mLoadWorker, LoadRequest mLoadRequest,
			Drawable mDrawable) {
		super();
		worker = mLoadWorker;
		request = mLoadRequest;
		drawable = mDrawable;
	}
	
	public final void run() {
		/**
		 * assign target object to drawable
		 */
		if (request.target != null) {
			// By this point LoadWorker has already put the drawable in the cache.
			request.target.setDrawable(drawable);
		}
	}
}
