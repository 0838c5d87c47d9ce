/*
 * Holds three static int tables that turn enum constants into small case numbers by ordinal.
 * PlaylistStatus ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1 to 3. PlayerState
 * Preparing, Stopped, Playing and Paused map to 1 to 4. RepeatMode OFF, ONE_TRACK and ALL_TRACKS
 * map to 1 to 3. Each table is as long as its enum's values(), so every other constant stays at 0.
 */
package quavonix.croatia.radio.playback;

/**
 * Ordinal lookup tables for switch statements over PlaylistError, PlayerState and RepeatMode.
 */
final class PlaybackSwitchMaps
{
    /**
     * Indexed by PlaylistStatus ordinal, with the length taken from PlaylistStatus.values(), so
     * adding constants to that enum needs no change here.
     */
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlayerState;
    static final int[] $SwitchMap$quavonix$croatia$radio$ws$RepeatMode;

    static
    {
        // Each assignment has its own try block, so a constant that no longer exists throws
        // NoSuchFieldError only for its own slot. That slot stays 0 and the other slots are still
        // filled.
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$quavonix$croatia$radio$ws$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$quavonix$croatia$radio$ws$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}
