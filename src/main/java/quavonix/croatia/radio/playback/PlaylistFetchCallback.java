/*
 * Receives track tags for a Radio28682 item and shows them in dialog 2. It removes dialog 3 and
 * hides the refresh progress. The title and description come from the item, while artist, album
 * and year come from the result. The status text is blanked, the view updated and showingTrackInfo
 * set before now playing is refreshed.
 */
package quavonix.croatia.radio.playback;

final class PlaylistFetchCallback implements TrackInfoListener {

    final Radio28682 activity;
    final AudioItem item;

    PlaylistFetchCallback(Radio28682 radio28682, AudioItem audioitem) {
        activity = radio28682;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of reading them, so the dialog still
        // opens with the item's title.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist =  "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.updateNowPlaying();
        activity.showDialog(2);
    }
}
