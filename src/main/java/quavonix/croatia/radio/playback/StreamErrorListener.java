/*
 * Reacts to stream metadata after a playback error. Null or the empty sentinel, and an offline
 * stream, each show an error. The first failure on an online stream resets the player, marks it
 * Stopped and posts restartTask to run 100 ms later. Once retryAttempted is set, the generic error
 * is shown instead.
 */
package quavonix.croatia.radio.playback;

final class StreamErrorListener implements StreamMetadataListener {
	final AudioService service;

	StreamErrorListener(AudioService s) {
		this.service = s;
	}

	@Override
	public final void onMetadata(StreamMetadata md) {
		if ((md == null) || (md == StreamMetadata.empty())) {
			this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
		} else if (!md.isOnline()) {
			this.service.showError(this.service.getString(R.string.shoutcast_stream_offline));
		} else if (this.service.retryAttempted == false) {
			this.service.handler.postDelayed(this.service.restartTask, 100);
			this.service.player.reset();
			this.service.state = PlayerState.Stopped;
			this.service.onStreamReset();
		} else {
			this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
		}
	}
}
