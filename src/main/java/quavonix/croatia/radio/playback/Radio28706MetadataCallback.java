/*
 * Receives the lookup result for one item. It removes dialog 3, clears the pending item, fills the
 * track info fields, resets the scroll position, clears the task and shows dialog 2 with
 * showingTrackInfo set.
 */
package quavonix.croatia.radio.playback;

final class Radio28706MetadataCallback implements TrackInfoListener {
	
	final Radio28706 radio;
	final AudioItem item;
	
	Radio28706MetadataCallback(final Radio28706 radio, final AudioItem item) {
	      this.radio = radio;
	      this.item = item;
	    }
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
	  radio.removeDialog(3);
	  Radio28706.clearPendingTrackInfoItem(radio);
	  radio.trackInfoTitle = item.getTitle(); 
	  // A null result still opens the dialog, with blank artist, album and year.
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
	  Radio28706.resetTrackInfoScrollY(radio);
	  radio.showingTrackInfo = true;
	  Radio28706.clearTrackInfoTask(radio);
	  radio.showDialog(2);
	}

}
