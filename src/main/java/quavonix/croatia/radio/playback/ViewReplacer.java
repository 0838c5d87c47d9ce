/*
 * Swaps a view for a freshly inflated one from a layout resource, at the same index among its
 * parent's children; returns null if the view or the inflater is missing.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewReplacer {

    /**
     * Replaces the view in its parent with one inflated from the given layout, at the same index.
     */
    public static View replaceView(final View view, final int newLayout) {
        if (view != null) {
            final Context localContext = view.getContext();
            final LayoutInflater vi = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                // A view without a parent throws NullPointerException at indexOfChild, and a
                // parent that is not a ViewGroup throws ClassCastException here.
                final ViewGroup parent = (ViewGroup) view.getParent();
                final int index = parent.indexOfChild(view);
                parent.removeView(view);
                // Inflating against the parent with attachToRoot false applies the parent's layout
                // params without attaching, so addView can place the view at the old index.
                final View newView = vi.inflate(newLayout, parent, false);
                parent.addView(newView, index);
                return newView;
            }
        }
        return null;
    }
}
