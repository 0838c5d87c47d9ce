/*
 * Declares an empty final class with no fields or methods.
 */
package quavonix.croatia.radio.playback;

final class RadioSwitchMaps3
{

}
