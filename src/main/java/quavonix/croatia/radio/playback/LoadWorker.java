package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class LoadWorker implements Runnable {

	final IconLoader loader;
	
	private LoadWorker(IconLoader iconLoader) {
		loader = iconLoader;
	}

	LoadWorker(IconLoader iconLoader, byte unused) {
		this(iconLoader);
	}

	/**
	 * Drains the whole queue in one pass and then returns. Requests added after that need another
	 * run.
	 */
	public final void run() {

		synchronized (this) {

			while (loader.pendingRequests.size() > 0) {

				LoadRequest request = (LoadRequest) loader.pendingRequests.remove(0);
				
				if (request != null) {

					/**
					 * deliver already cached drawable
					 */
					
					Drawable reloadedDrawable = null;
					// Both checks are made because the LRU cache can evict an entry between calls.
					// PostDrawable reads the cache again at delivery time.
					if ((loader.cache.hasIcon(request.iconId))
							&& (loader.cache.getIcon(request.iconId) != null)) {
						loader.handler.post(new PostDrawable(this, request));
					} else {
						
						/**
						 * reload icon array in a thread on-demand
						 */
						
						/**
						 * retrieve context and icon ID array
						 */
						
						Context context = (loader.contextRef != null) ? (Context) loader.contextRef
								.get()
								: null;
						// The typed array may have been collected. It is reloaded only while the
						// context is still alive.
						TypedArray iconArray = (loader.iconArrayRef != null) ? (TypedArray) loader.iconArrayRef
								.get()
								: null;

						/**
						 * reload icon array
						 */

						if (
							(iconArray == null) && 
							(context != null)) {

							/**
							 * reload icons from context resources
							 */
							
							loader.reloadIcons(context.getResources());

							/**
							 * acquire icon array as before
							 */
							
							iconArray = (loader.iconArrayRef != null) ? (TypedArray)loader.iconArrayRef
									.get()
									: null;
						}

						/**
						 * validate values and icon ID array access
						 */
												
						if (
							(context != null) &&
							(iconArray != null) &&
							(request != null) &&
							(request.iconId >= 0) &&
							(request.iconId < 16777215) &&
							(request.iconId < iconArray.length())) {
							
							/**
							 * load icon from icon array
							 */
							
							try {
								// Only ids from 0 to length minus 1, and below 16777215, get this
								// far. Requests outside that range, or ones that raise
								// NotFoundException, are dropped and their target is never called.
								reloadedDrawable = iconArray
										.getDrawable(request.iconId);

								/**
								 * deliver reloaded icon to target view
								 */

								if (reloadedDrawable != null) {

									/**
									 * put drawable into the cache
									 */
									loader.cache.putIcon(request.iconId,
											reloadedDrawable);

									/**
									 * post drawable delivery to the handler
									 */
									loader.handler.post(new DeliverDrawable(this,
											request, reloadedDrawable));
								}
							} catch (Resources.NotFoundException notfoundException) {
							}
						}
					}
				}
				
			}
		}
	}
}
