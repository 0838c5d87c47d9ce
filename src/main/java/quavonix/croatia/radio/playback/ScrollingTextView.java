/*
 * Reports itself as always focused and passes on only focus-gain events, so the framework never
 * sees this TextView lose focus.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView (Context context) {
		super(context);
	}

	public ScrollingTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	
	/**
	 * Focus-loss calls are dropped, so TextView keeps behaving as focused, including for marquee
	 * scrolling.
	 */
	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
