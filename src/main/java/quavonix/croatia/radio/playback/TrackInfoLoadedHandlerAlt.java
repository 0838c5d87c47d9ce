/*
 * Fills Radio28687's track-info fields once a track-info lookup finishes, then opens dialog 2.
 * Title and description always come from the AudioItem. Album, artist and year come from the
 * TrackInfo when one arrived.
 */
package quavonix.croatia.radio.playback;

final class TrackInfoLoadedHandlerAlt implements TrackInfoListener {

    private final AudioItem audioItem;
    private final Radio28687 parentActivity;

    TrackInfoLoadedHandlerAlt(final Radio28687 activity, final AudioItem audioItem) {
        this.parentActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        parentActivity.removeDialog(3);
        parentActivity.clearTrackInfo();
        parentActivity.trackInfoTitle = audioItem.getTitle();
        // A null result still opens the dialog, with album, artist and year blank rather than an
        // error toast.
        if (trackInfo != null) {
            parentActivity.trackInfoAlbum = trackInfo.getAlbum();
            parentActivity.trackInfoArtist = trackInfo.getArtist();
            parentActivity.trackInfoYear = trackInfo.getYear();
        } else {
            parentActivity.trackInfoAlbum = "";
            parentActivity.trackInfoArtist = "";
            parentActivity.trackInfoYear = "";
        }
        // The shoutcast text is blanked on both paths.
        parentActivity.trackInfoShoutcast = "";
        parentActivity.trackInfoDescription = audioItem.getDescription();
        parentActivity.prepareTrackInfo();
        // The flag and scroll reset come before showDialog(2), so the dialog opens with the new
        // state.
        parentActivity.showingTrackInfo = true;
        parentActivity.resetTrackInfoScroll();
        parentActivity.showDialog(2);
    }

}
