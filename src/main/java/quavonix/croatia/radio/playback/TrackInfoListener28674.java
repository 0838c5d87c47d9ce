/*
 * Fills Radio28674's track-info fields from a fetched TrackInfo and opens dialog 2. The title and
 * description come from the item, while artist, album and year come from the info. Stream details
 * are always blank.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoListener28674 implements TrackInfoListener {
    final Radio28674 activity;
    final AudioItem item;

    TrackInfoListener28674(final Radio28674 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.updateCacheStatus();
        activity.trackInfoTitle = item.getTitle();
        // A null info gives empty artist, album and year instead of failing.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateInfoImage();
        activity.showingTrackInfo = true;
        activity.initTrackInfoDialog();
        activity.showDialog(2);
    }
}
