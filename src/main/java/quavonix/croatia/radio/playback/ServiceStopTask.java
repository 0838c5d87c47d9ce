/*
 * Runnable that keeps a URL and, when run, passes it to the service's playStream.
 */
package quavonix.croatia.radio.playback;

final class ServiceStopTask implements Runnable {
	final AudioService service;
	final String url;

	ServiceStopTask(AudioService s, String u) {
		this.service = s;
		this.url = u;
	}

	@Override
	public final void run() {
		this.service.playStream(this.url);
	}
}
