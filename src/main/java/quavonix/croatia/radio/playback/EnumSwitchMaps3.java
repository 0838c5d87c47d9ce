/*
 * Holds lookup tables that turn enum ordinals into small case numbers. Each array is sized by its
 * enum's values() and filled in the static block, with listed constants numbered from 1. A
 * constant that cannot be resolved at run time raises NoSuchFieldError, which is caught, so only
 * its slot stays 0 and class setup still completes.
 */
package quavonix.croatia.radio.playback;

final class EnumSwitchMaps3 {
    /**
     * Despite its name, this table is sized and indexed by PlaylistStatus; for example, the
     * ERROR_LOADING ordinal slot holds 2, and any status not listed holds 0.
     */
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$ErrorCode = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlayerState;
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$RepeatMode;

    static {
        try {
            $SwitchMap$quavonix$croatia$radio$ws$ErrorCode[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$ErrorCode[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$ErrorCode[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // The PlayerState and RepeatMode arrays are created just before their fills because those
        // fills index into them.
        $SwitchMap$quavonix$croatia$radio$ws$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$quavonix$croatia$radio$ws$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
