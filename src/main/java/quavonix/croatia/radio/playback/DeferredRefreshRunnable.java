/*
 * Refreshes the owner's playlist first and then updates the layout, so the layout is built from
 * the refreshed list.
 */
package quavonix.croatia.radio.playback;

final class DeferredRefreshRunnable implements Runnable {
    final RadioHost owner;

    DeferredRefreshRunnable(RadioHost owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.radio.refreshPlaylist();
        owner.radio.updateLayout();
    }
}
