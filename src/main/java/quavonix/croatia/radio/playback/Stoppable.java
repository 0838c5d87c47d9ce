/*
 * Contract for a resource that can be released and asked whether it is ready.
 */
package quavonix.croatia.radio.playback;

public interface Stoppable {
	void release();

	boolean isReady();
}
