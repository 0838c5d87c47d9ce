/*
 * Animation listener that sets the view to GONE when the animation ends; start and repeat do
 * nothing, so the view stays visible while it slides.
 */
package quavonix.croatia.radio.playback;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the panel view once it has slid out.
 */
final class AnimationEndListener implements Animation.AnimationListener {
    private final View view;

    AnimationEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE also gives up the view's layout space.
        view.setVisibility(View.GONE);
    }
}
