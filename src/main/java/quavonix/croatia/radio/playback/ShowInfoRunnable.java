package quavonix.croatia.radio.playback;

/**
 * Shows the info dialog with only the item's title and description; the other fields are blanked.
 */
final class ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio28677 activity;
    
    ShowInfoRunnable(Radio28677 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio28677.clearPendingTrackItem(activity);
        // Here the task is cleared before the fields are filled, unlike in the callbacks.
        Radio28677.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();	            
        Radio28677.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;

        // Show a dialog with the results.
        activity.showDialog(2);
    }
}
