/*
 * Shows dialog 2 for an item with only its title and description. It removes dialog 3, clears the
 * pending item, blanks the artist, album, year and shoutcast fields, and refreshes the display.
 */
package quavonix.croatia.radio.playback;

final class Radio28705NoMetadataTask implements Runnable {
	
	final Radio28705 radio;
	final AudioItem item;
	
	Radio28705NoMetadataTask(final Radio28705 radio, final AudioItem item) {
	      this.radio = radio;
	      this.item = item;
	    }
	    
	    @Override
	    public final void run() {
	      radio.removeDialog(3);
	      Radio28705.clearPendingTrackItem(radio);
	      // Here prepareTrackInfo runs before the fields are written, unlike in the metadata
	      // callback.
	      radio.prepareTrackInfo();
	      radio.trackInfoTitle = item.getTitle();
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	      radio.trackInfoShoutcast = "";
	      radio.trackInfoDescription = item.getDescription();
	      radio.refreshTrackInfoDisplay();
	      radio.showingTrackInfo = true;
	      radio.showDialog(2);
	    }
	
}
