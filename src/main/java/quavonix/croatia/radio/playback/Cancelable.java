/*
 * Single-method contract for cancelling work, with a flag that allows interrupting work already
 * running.
 */
package quavonix.croatia.radio.playback;

public interface Cancelable {
	boolean cancel(boolean mayInterruptIfRunning);
}
