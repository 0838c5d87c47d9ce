/*
 * Holds an ImageView through a SoftReference together with the Integer tag it had when the load
 * was requested.
 */
package quavonix.croatia.radio.playback;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Sets drawable if the {@link android.widget.ImageView}'s tag matches original tag.
 */
public final class SoftDrawableTarget implements DrawableTarget {
    private final SoftReference viewRef;
    /**
     * If a recycled view has been re-tagged for another item by the time the drawable arrives, the
     * drawable is dropped.
     */
    private final int tag;
    public SoftDrawableTarget(ImageView view, int currentTag) {
        viewRef = new SoftReference(view);
        tag = currentTag;
    }

    public final void setDrawable(final Drawable drawable) {
        ImageView imageView = (ImageView) viewRef.get();
        boolean sameTag;

        if (imageView != null) {
            Object currentTag = imageView.getTag();
            if (currentTag != null && (currentTag instanceof Integer)) {
                sameTag = ((Integer) currentTag).intValue() == tag ? true : false;

                if (sameTag) {
                    // The tag is cleared on a match, so a second delivery for the same tag is
                    // ignored; a null or non-Integer tag is ignored too.
                    imageView.setTag(null);
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}
