package quavonix.croatia.radio.playback;

/**
 * Shows the info dialog with only the item's title and description; the other fields are blanked.
 */
final class TrackInfoFailure28678 implements Runnable {
    final AudioItem item;
    final Radio28678 activity;
    
    TrackInfoFailure28678(Radio28678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 goes first, so only the info dialog stays on screen.
        activity.removeDialog(3);
        Radio28678.resetTrackInfo(activity);
        // Here the task is cleared before the fields are filled, unlike in the callbacks.
        Radio28678.clearTrackInfoTask(activity);

        // The title and description come from the item. The rest are set to "" so no value from an
        // earlier lookup shows through.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();	            
        Radio28678.refreshTrackInfoViews(activity);

        // Set before showDialog. TrackInfoOkListener28678 clears it again.
        activity.showingTrackInfo = true;

        // Show a dialog with the results.
        activity.showDialog(2);
    }
}
