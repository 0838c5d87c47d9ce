/*
 * Names three scroll states: none, down and up; each constant carries no other data.
 */
package quavonix.croatia.radio.playback;

public enum ScrollDirection {
    
    NONE,
    DOWN,
    UP
    
}
