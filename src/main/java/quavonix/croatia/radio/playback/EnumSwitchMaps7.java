/*
 * Tables built once at class load that map PlaylistStatus, PlayerState and RepeatMode ordinals to
 * case numbers starting at 1; for example, PLAYER_STATE[Paused.ordinal()] is 4. Constants that are
 * not listed keep 0.
 */
package quavonix.croatia.radio.playback;

final class EnumSwitchMaps7 {

	static final int[] PLAYLIST_ERROR;
	static final int[] PLAYER_STATE;
	static final int[] REPEAT_MODE;

	static {
		PLAYLIST_ERROR = new int[PlaylistStatus.values().length];
		// Each entry sits in its own try, so a constant missing at run time raises
		// NoSuchFieldError only for that entry while the others still fill in.
		try {
			PLAYLIST_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			PLAYLIST_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			PLAYLIST_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		PLAYER_STATE = new int[PlayerState.values().length];
		try {
			PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		REPEAT_MODE = new int[RepeatMode.values().length];
		try {
			REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}

}
