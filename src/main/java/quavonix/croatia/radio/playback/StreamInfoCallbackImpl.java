/*
 * Receives track info for an item in Radio28677, fills the activity's track-info fields and shows
 * dialog 2. The title and description always come from the item; artist, album and year come from
 * the track info, or are blanked when it is null. The stream text is always empty, and the task
 * reference is cleared before the dialog is requested.
 */
package quavonix.croatia.radio.playback;

final class StreamInfoCallbackImpl implements TrackInfoListener {
    final AudioItem item;
    final Radio28677 activity;
    
    StreamInfoCallbackImpl(Radio28677 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio28677.clearPendingTrackItem(activity);

        activity.trackInfoTitle = item.getTitle();

        // A null result leaves the dialog showing only the title and the description.
        if (trackInfo == null) {
            // Could not retrieve track information.

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        else {
            // Values are copied as returned; nothing here replaces a null field with an empty
            // string.
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Radio28677.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;
        Radio28677.clearTrackInfoTask(activity);

        // Show a dialog with the results.
        activity.showDialog(2);
    }    
}
