/*
 * Handles a stream-info result. It first clears the pending request. If the result or its
 * description is missing, it plays the fallback stream. Otherwise it copies the description into
 * the current item's artist and schedules the next check at the Wi-Fi or mobile interval.
 */
package quavonix.croatia.radio.playback;

final class StreamResultListener implements StreamMetadataListener {
	final AudioService service;

	StreamResultListener(AudioService s) {
		this.service = s;
	}

	@Override
	public final void onMetadata(StreamMetadata md) {
		this.service.clearStreamInfoRequest();

		if ((md == null) || (md == StreamMetadata.empty())) {
			// On this path no further info request is scheduled, and nothing plays if no fallback
			// stream is set.
			if (this.service.fallbackStream != null) {
				this.service.playStream(this.service.fallbackStream.getUri());
			}
		} else {
			final String p = md.getDescription();

			if ((p == null) || ("".equals(p))) {
				if (this.service.fallbackStream != null) {
					this.service.playStream(this.service.fallbackStream.getUri());
				}
			} else {
				// The item is rebuilt only when the artist actually changes.
				if ((this.service.currentItem == null) || (!p.equals(this.service.currentItem.getArtist()))) {
					final AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);

					builder.artist = p;
					this.service.currentItem = builder.build();
					this.service.updateNotification(this.service.buildNotificationText());
					this.service.notifyItemChanged();
				}

				final long delay = NetworkUtil.isWifiConnected() ?
						AudioService.STREAM_CHECK_INTERVAL_WIFI : AudioService.STREAM_CHECK_INTERVAL_MOBILE;

				this.service.scheduleStreamInfoRequest(this.service.currentItem.getTitle(), delay);
			}
		}
	}
}
