/*
 * Builds lookup tables that turn enum constants into small case numbers. Each array is indexed by
 * a constant's ordinal() and holds 1, 2, 3 and so on in the order assigned below, with 0 for any
 * constant not assigned. A switch keyed on these numbers therefore does not depend on the enums'
 * declaration order.
 */
package quavonix.croatia.radio.playback;

final class EnumMaps {
   /**
    * Sized from PlaylistStatus.values(), so every constant has a slot; ERROR_LOADING, for example,
    * maps to 2 whatever its ordinal is.
    */
   static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlaylistError = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlayerState;
   static final int[] $SwitchMap$quavonix$croatia$radio$ws$RepeatMode;

   static {
      // Each assignment is guarded on its own so that a NoSuchFieldError for one missing constant
      // leaves that slot at 0 and the remaining entries are still filled.
      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order; any other
      // PlayerState constant stays 0.
      $SwitchMap$quavonix$croatia$radio$ws$PlayerState = new int[PlayerState.values().length];

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3; any other RepeatMode constant stays 0.
      $SwitchMap$quavonix$croatia$radio$ws$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

   }
}
