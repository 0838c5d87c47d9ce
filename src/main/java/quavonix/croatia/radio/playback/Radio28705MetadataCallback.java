/*
 * Receives the lookup result for one item. It removes dialog 3, clears the pending item, fills the
 * activity's track info fields, refreshes the display and shows dialog 2 with showingTrackInfo
 * set.
 */
package quavonix.croatia.radio.playback;

final class Radio28705MetadataCallback implements TrackInfoListener {

	final Radio28705 radio;
	final AudioItem item;
	
	Radio28705MetadataCallback(final Radio28705 radio, final AudioItem item) {
	      this.radio = radio;
	      this.item = item;
	    }
	
	  @Override
	  public final void onTrackInfo(final TrackInfo info) {
	    radio.removeDialog(3);
	    Radio28705.clearPendingTrackItem(radio);
	    radio.trackInfoTitle = item.getTitle();
	    // A null result still opens the dialog, with blank artist, album and year; title and
	    // description always come from the item.
	    if (info != null) {
	      radio.trackInfoArtist = info.getArtist();
	      radio.trackInfoAlbum = info.getAlbum();
	      radio.trackInfoYear = info.getYear();
	    } else {
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.getDescription();
	    radio.refreshTrackInfoDisplay();
	    radio.showingTrackInfo = true;
	    radio.prepareTrackInfo();
	    radio.showDialog(2);
	  }
	
}
