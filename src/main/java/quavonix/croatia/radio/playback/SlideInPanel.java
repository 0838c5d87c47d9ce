/*
 * Base class for an optional panel; subclasses supply a layout id, a stub id, an availability
 * check and onViewInflated. showInStub inflates the panel in place of an activity ViewStub, but
 * only on large screens and with a 50dp minimum height, and it hides the stub otherwise.
 * showAnimated inflates the panel into a given container and, when
 * ConnectionChecks.isNetworkUnavailable returns true, slides it out of view 20 seconds later. The
 * lifecycle hooks are empty defaults for subclasses to override.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A panel that is inflated either into a view stub or into a container; when added to a
 * container it may slide out of view after a delay.
 */
public abstract class SlideInPanel {
    ViewActionListener host;
    boolean shown = false;
    boolean attached = false;

    protected abstract boolean isAvailable();

    protected abstract int getLayoutResId();

    protected void onActivityAttached(Activity activity){
    }

    protected void onActivityStarted(Activity activity){
    }

    protected void onActivityStopped(Activity activity){
    }

    protected void onPause(Activity activity){
    }

    protected void onResume(Activity activity){
    }

    protected void onDestroy(Activity activity){
    }

    protected abstract int getStubResId();

    /**
     * Inflates the panel view from {@link #getLayoutResId()}.
     *
     * @param inflater the inflater to use for the layout
     * @return the inflated root view, or null if the panel is not available
     */
    public View inflate(LayoutInflater inflater) {
        View panelView = null;
        int viewResourceId = getLayoutResId();

        // Returns null when the panel is unavailable or no inflater is given; the boolean from
        // onViewInflated is ignored here, unlike in showInStub.
        if (isAvailable() && (inflater != null)) {
            // With a null root the layout's own root layout attributes are dropped, so addView
            // later gives the panel the container's default layout parameters.
            panelView = inflater.inflate(viewResourceId, null);
            if (panelView != null) {
                onViewInflated(panelView);
            }
        }

        return panelView;
    }

    /**
     * Inflates the panel into the activity's view stub given by {@link #getStubResId()};
     * the stub is hidden if this fails.
     *
     * @param activity the activity that should be used to source the stub
     * @return success or failure of the stub view creation
     */
    public boolean showInStub(Activity activity) {
        boolean success = false;

        if (isAvailable() && (activity != null)) {
            ViewStub stub = (ViewStub) activity.findViewById(getStubResId());

            if ((activity != null) && (stub != null)) {
                // On smaller screens nothing is inflated and success stays false, so the stub is
                // hidden below.
                if (DisplayUtils.isLargeScreen(activity)) {
                    float scale = 1;

                    if (activity != null) {
                        scale = activity.getResources().getDisplayMetrics().density;
                    }

                    // 50dp in pixels
                    int minHeight = (int) ((50 * scale) + 0.5f);

                    stub.setLayoutResource(getLayoutResId());
                    // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
                    stub.setInflatedId(-1);
                    View inflatedView = stub.inflate();
                    if (inflatedView != null) {
                        if (minHeight > 0) {
                            inflatedView.setMinimumHeight(minHeight);
                        }
                        success = onViewInflated(inflatedView);
                    }
                }

                if (!success) {
                    // If inflation happened but onViewInflated returned false, ViewStub passes
                    // this visibility on to the inflated view, so the panel is hidden either way.
                    stub.setVisibility(View.GONE);
                }
            }
        }

        return success;
    }

    public boolean showAnimated(final Activity activity, ViewGroup container, ScrollDirection direction) {
        View panelView;
        boolean result = false;

        if ((activity != null) && (container != null)) {
            LayoutInflater inflater = activity.getLayoutInflater();
            panelView = inflate(inflater);

            if (panelView != null) {
                // result becomes true once the view is added, whether or not a slide-out is
                // scheduled.
                container.addView(panelView);

                // direction must not be null; a switch on a null enum throws NullPointerException.
                switch (direction) {
                    case UP:
                        if (ConnectionChecks.isNetworkUnavailable(activity)) {
                            final View p = panelView;

                            final Handler h = new Handler();

                            // Y moves from 0 to -1 times the panel's own height, sliding it fully
                            // upward over 500 ms on an accelerating curve.
                            final TranslateAnimation up = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, -1f);

                            up.setDuration(500);
                            up.setInterpolator(new AccelerateInterpolator(1.0f));
                            up.setAnimationListener(new AnimationEndListener(p));

                            // The Handler uses the calling thread's Looper, and DeferredAnimation
                            // receives the view and the animation after 20000 ms.
                            h.postDelayed(new DeferredAnimation(p, up), 20000L);
                        }

                        break;

                    case DOWN:
                        if (ConnectionChecks.isNetworkUnavailable(activity)) {
                            final View p = panelView;

                            final Handler h = new Handler();
                            // Same as UP but ending at +1, so the panel slides down by its own
                            // height.
                            final TranslateAnimation down = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 1f);

                            down.setDuration(500);
                            down.setInterpolator(new AccelerateInterpolator(1.0f));
                            down.setAnimationListener(new AnimationEndListener(p));

                            h.postDelayed(new DeferredAnimation(p, down), 20000L);
                        }

                        break;

                    default:
                        break;
                }

                result = true;
            }
        }

        return result;
    }

    protected abstract boolean onViewInflated(View view);
}
