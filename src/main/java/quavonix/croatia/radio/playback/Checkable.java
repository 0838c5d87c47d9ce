/*
 * Declares one method, isReady, returning a boolean whose meaning each implementer defines.
 */
package quavonix.croatia.radio.playback;

public interface Checkable
{
   public abstract boolean isReady();
}
