/*
 * Runnable that keeps a URL and, when run, passes it to the service's resolveStream.
 */
package quavonix.croatia.radio.playback;

final class ServiceUrlTask implements Runnable {
	final AudioService service;
	final String url;

	ServiceUrlTask(AudioService s, String u) {
		this.service = s;
		this.url = u;
	}

	@Override
	public final void run() {
		this.service.resolveStream(this.url);
	}
}
