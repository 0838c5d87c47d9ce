/*
 * Runnable that LoadWorker posts when the icon is already cached; on the handler's thread it reads
 * the icon back from the cache and gives it to the target.
 */
package quavonix.croatia.radio.playback;

import android.graphics.drawable.Drawable;

final class PostDrawable implements Runnable {
	final LoadWorker worker;
	final LoadRequest request;

	PostDrawable(LoadWorker loadWorker, LoadRequest loadRequest) {
		super();
		worker = loadWorker;
		request = loadRequest;
	}

	public final void run() {
		/**
		 * assign target object to drawable
		 */
		DrawableTarget target = request.target;
		Drawable sharedDrawable;

		if (target != null) {
			// Read again at run time; if getIcon now returns null, the target is left unchanged.
			if ((sharedDrawable = (Drawable) worker.loader.cache
					.getIcon(request.iconId)) != null) {
				request.target.setDrawable(sharedDrawable);
			}
		}
	}
}
