/*
 * Applies a track-info result to the service. A real result replaces the current item's artist,
 * refreshes the notification and notifies listeners. Null or the empty sentinel changes nothing.
 * onTrackInfoDone runs in every case.
 */
package quavonix.croatia.radio.playback;

final class MetadataResultListener implements TrackInfoListener {
	final AudioService service;

	MetadataResultListener(AudioService s) {
		this.service = s;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		if ((ti != null) && (ti != TrackInfo.empty())) {
			final AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);

			builder.artist = ti.getArtist();
			this.service.currentItem = builder.build();
			this.service.updateNotification(this.service.buildNotificationText());
			this.service.notifyItemChanged();
		}
		this.service.onTrackInfoDone();
	}
}
