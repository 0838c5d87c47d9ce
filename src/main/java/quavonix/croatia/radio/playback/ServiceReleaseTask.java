/*
 * Runnable that calls releaseResources on the service when posted and run.
 */
package quavonix.croatia.radio.playback;

final class ServiceReleaseTask implements Runnable {
	final AudioService service;

	ServiceReleaseTask(AudioService s) {
		this.service = s;
	}

	@Override
	public final void run() {
		this.service.releaseResources();
	}
}
