/*
 * Static entry point that passes app and activity lifecycle events to four ad managers and sends
 * show requests to the slide-in panel held by the banner manager. The managers are created once in
 * the static block and shared by every caller. Each lifecycle method forwards to a fixed subset of
 * the managers in a fixed order. Show methods return false when the banner manager has no panel.
 * release and dismissAd do nothing, or return false, when the interstitial manager has no events
 * object.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdsFacade {
    /**
     * These four fields are assigned only in the static block, which runs before any static
     * method, so the methods below never see them unset.
     */
    private static BannerAdManager bannerManager;
    private static SessionTracker sessionTracker;
    private static FallbackAdManager fallbackManager;
    private static InterstitialAdManager interstitialManager;

    static {
        AdsFacade.bannerManager = new BannerAdManager();
        AdsFacade.fallbackManager = new FallbackAdManager();
        AdsFacade.interstitialManager = new InterstitialAdManager();
        AdsFacade.sessionTracker = new SessionTracker();
    }

    /**
     * The interstitial manager, session tracker and banner manager receive onInit in that order;
     * the fallback manager receives noOp instead.
     */
    static void initialize() {
        AdsFacade.interstitialManager.onInit();
        AdsFacade.sessionTracker.onInit();
        AdsFacade.bannerManager.onInit();
        AdsFacade.fallbackManager.noOp();
    }

    /**
     * Returns true only when a panel exists and its showInStub reports success. Unlike the two
     * banner paths, this does not call bannerManager.prepare first.
     */
    public static boolean showInterstitial(Activity anActivity) {
        boolean shown = false;
        SlideInPanel controller = AdsFacade.currentController();
        if(controller != null) {
            shown = controller.showInStub(anActivity);
        }

        return shown;
    }

    /**
     * prepare runs here and again inside showAdWithPosition, so each showBanner call prepares the
     * banner manager twice before showing with ScrollDirection.NONE.
     */
    public static boolean showBanner(Activity anActivity,ViewGroup placementGroup) {
        AdsFacade.bannerManager.prepare();
        return AdsFacade.showAdWithPosition(anActivity,placementGroup,ScrollDirection.NONE);
    }

    /**
     * The caller's container and scroll direction go unchanged to the panel's showAnimated; with
     * no panel the result stays false.
     */
    public static boolean showAdWithPosition(Activity anActivity,ViewGroup positionGroup,ScrollDirection scrollDir) {
        AdsFacade.bannerManager.prepare();
        boolean shown = false;
        SlideInPanel controller = AdsFacade.currentController();
        if(controller != null) {
            shown = controller.showAnimated(anActivity,positionGroup,scrollDir);
        }

        return shown;
    }

    static void pause() {
        AdsFacade.interstitialManager.onPause();
        AdsFacade.sessionTracker.onPause();
    }

    /**
     * Order is fallback, banner, interstitial, then session tracker; only the first two receive
     * the activity.
     */
    static void resume(Activity anActivity) {
        AdsFacade.fallbackManager.dispatchPause(anActivity);
        AdsFacade.bannerManager.onResume(anActivity);
        AdsFacade.interstitialManager.onResume();
        AdsFacade.sessionTracker.onResume();
    }

    /**
     * Only the fallback and banner managers take part in stop; the interstitial manager and
     * session tracker are not called.
     */
    static void stop() {
        AdsFacade.fallbackManager.inspectNetworks();
        AdsFacade.bannerManager.onStop();
    }

    static void onActivityResumed(Activity anActivity) {
        // the log message is built but never written
        String message = "onActivityResumed: " + anActivity;
        AdsFacade.fallbackManager.dispatchResume(anActivity);
        AdsFacade.bannerManager.onActivityResumed(anActivity);
        AdsFacade.interstitialManager.onActivityResumed();
        AdsFacade.sessionTracker.onActivityResumed();
    }

    /**
     * The interstitial manager's events object is released only when one exists.
     */
    public static void release() {
        AdEvents events = AdsFacade.interstitialManager.getEvents();
        if(events != null) {
            events.release();
        }
    }

    static void onActivityPaused(Activity anActivity) {
        AdsFacade.fallbackManager.dispatchDestroy(anActivity);
        AdsFacade.bannerManager.onActivityPaused(anActivity);
        AdsFacade.interstitialManager.onActivityPaused();
        AdsFacade.sessionTracker.onActivityPaused();
    }

    static void onBackPressed(Activity anActivity) {
        // the log message is built but never written
        String message = "onBackPressed: " + anActivity;
        AdsFacade.interstitialManager.onBackPressed();
        AdsFacade.sessionTracker.onBackPressed();
    }

    /**
     * Returns true unconditionally.
     */
    static boolean isEnabled() {
        return true;
    }

    /**
     * Returns the banner manager's panel, which may be null; every caller checks for null before
     * using it.
     */
    private static SlideInPanel currentController() {
        SlideInPanel controller = AdsFacade.bannerManager.getPanel();
        AdConfig conf = AdRegistry.config;
        return controller;
    }

    /**
     * Returns false without an events object; otherwise returns whatever the events object's
     * dismiss reports for this activity.
     */
    public static boolean dismissAd(Activity anActivity) {
        boolean dismissed = false;
        AdEvents events = AdsFacade.interstitialManager.getEvents();
        if(events != null) {
            dismissed = events.dismiss(anActivity);
        }

        return dismissed;
    }
}
