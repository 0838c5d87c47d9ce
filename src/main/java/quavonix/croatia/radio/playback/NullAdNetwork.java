/*
 * SlideInPanel that never shows: it reports itself unavailable, inflates no view, returns false
 * from every show and inflate callback, and gives 0 for both resource ids.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty ad network
 */
public class NullAdNetwork extends SlideInPanel {
	@Override
	public View inflate(LayoutInflater inflater) {
		return null;
	}

	@Override
	protected boolean isAvailable() {
		return false;
	}

	@Override
	public boolean showInStub(Activity activity) {
		return false;
	}

	@Override
	public boolean showAnimated(Activity activity, ViewGroup container,
			ScrollDirection direction) {
		return false;
	}

	@Override
	protected boolean onViewInflated(View view) {
		return false;
	}

	@Override
	protected int getLayoutResId() {
		// 0 is not a valid Android resource id, so no layout can be inflated from it.
		return 0;
	}

	@Override
	protected int getStubResId() {
		return 0;
	}
}
