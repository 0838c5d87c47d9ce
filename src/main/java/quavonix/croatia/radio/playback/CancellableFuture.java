/*
 * Marker interface that adds nothing beyond Cancelable's cancel method.
 */
package quavonix.croatia.radio.playback;

public interface CancellableFuture extends Cancelable {
}
