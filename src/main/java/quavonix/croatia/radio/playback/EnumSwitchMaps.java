/*
 * Three lookup tables, indexed by enum ordinal, that turn PlaylistStatus, PlayerState and
 * RepeatMode constants into small case numbers starting at 1. Each table is sized by
 * values().length, so every ordinal has a slot, and constants not listed stay 0. For example,
 * PlayerState.Playing maps to 3 and RepeatMode.OFF to 1.
 */
package quavonix.croatia.radio.playback;

final class EnumSwitchMaps {
        /**
         * Covers three PlaylistStatus constants: ERROR_SAVING gives 1, ERROR_LOADING gives 2 and
         * ERROR_EXPANDING gives 3.
         */
        static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlaylistError = new int[PlaylistStatus.values().length];
        static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlayerState;
        static final int[] $SwitchMap$quavonix$croatia$radio$ws$RepeatMode;

        static {
            // Each store sits in its own try that swallows NoSuchFieldError, so one missing
            // constant leaves only its slot at 0 while the remaining entries still load.
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            // The later tables are created inside the static block, between the stores, so each
            // array exists before its first store.
            $SwitchMap$quavonix$croatia$radio$ws$PlayerState = new int[PlayerState.values().length];
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Preparing.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Stopped.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Playing.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Paused.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            $SwitchMap$quavonix$croatia$radio$ws$RepeatMode = new int[RepeatMode.values().length];
            try {
                $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
        }
    }
