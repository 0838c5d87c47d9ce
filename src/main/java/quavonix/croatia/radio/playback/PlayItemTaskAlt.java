/*
 * Fills Radio28687's track-info fields for one AudioItem, then opens dialog 2. Only the item's own
 * title and description are used; album, artist, year and shoutcast are blanked.
 */
package quavonix.croatia.radio.playback;

final class PlayItemTaskAlt implements Runnable {

    private final AudioItem item;
    private final Radio28687 parentActivity;

    PlayItemTaskAlt(final Radio28687 activity, final AudioItem item) {
        this.parentActivity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the old fields are cleared before any new value is written.
        parentActivity.removeDialog(3);
        parentActivity.clearTrackInfo();
        parentActivity.resetTrackInfoScroll();
        parentActivity.trackInfoTitle = item.getTitle();
        parentActivity.trackInfoAlbum = "";
        parentActivity.trackInfoArtist = "";
        parentActivity.trackInfoYear = "";
        parentActivity.trackInfoShoutcast = "";
        parentActivity.trackInfoDescription = item.getDescription();
        parentActivity.prepareTrackInfo();
        // The flag is set before showDialog(2); the cancel and click listeners set it back to
        // false.
        parentActivity.showingTrackInfo = true;
        parentActivity.showDialog(2);
    }

}
