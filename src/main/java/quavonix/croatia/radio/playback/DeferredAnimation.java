/*
 * Runnable that later starts a stored Animation on a view it holds only through a WeakReference,
 * so the pending task does not keep the view reachable.
 */
package quavonix.croatia.radio.playback;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Performs {@link android.view.View#startAnimation(Animation)}
 * on the {@link android.view.View} object that is encapsulated
 * in a {@link java.lang.ref.WeakReference}.
 */
final class DeferredAnimation implements Runnable {
	private final WeakReference viewRef;
	private final Animation animation;

	public DeferredAnimation(View mView, Animation mAnimation) {
		this.viewRef = new WeakReference(mView);
		this.animation = mAnimation;
	}

	public final void run() {
		View view = (View) viewRef.get();

		Animation animation = this.animation;

		// Does nothing if the view was collected, no animation was given, or the view is GONE; an
		// INVISIBLE view still gets the animation.
		if ((view != null) && (animation != null)) {
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}
}
