/*
 * Shows dialog 2 for an item with only its title and description. It removes dialog 3, clears the
 * pending item and task, blanks the artist, album, year and shoutcast fields, and resets the saved
 * scroll position.
 */
package quavonix.croatia.radio.playback;

final class Radio28706NoMetadataTask implements Runnable {
	
	final Radio28706 radio;
	final AudioItem item;
	
	Radio28706NoMetadataTask(final Radio28706 radio, final AudioItem item) {
	      this.radio = radio;
	      this.item = item;
	    }
	    
	    @Override
	    public final void run() {
	      radio.removeDialog(3);
	      Radio28706.clearPendingTrackInfoItem(radio);
	      Radio28706.clearTrackInfoTask(radio);
	      radio.trackInfoTitle = item.getTitle();  
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	      radio.trackInfoShoutcast = "";
	      radio.trackInfoDescription = item.getDescription();
	      Radio28706.resetTrackInfoScrollY(radio);
	      radio.showingTrackInfo = true;
	      radio.showDialog(2);
	    }
	
}
