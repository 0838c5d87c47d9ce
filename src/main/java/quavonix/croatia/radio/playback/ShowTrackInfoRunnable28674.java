/*
 * Shows track info for an item without fetched metadata. It removes dialog 3, refreshes the cache
 * status and the dialog, and takes the title and description from the item. Artist, album, year
 * and stream details are blanked. It then updates the image, marks the info as showing and opens
 * dialog 2.
 */
package quavonix.croatia.radio.playback;

final class ShowTrackInfoRunnable28674 implements Runnable {
    final Radio28674 activity;
    final AudioItem item;

    ShowTrackInfoRunnable28674(final Radio28674 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.updateCacheStatus();
        activity.initTrackInfoDialog();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateInfoImage();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
