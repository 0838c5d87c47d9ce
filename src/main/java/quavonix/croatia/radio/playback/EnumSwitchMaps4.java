/*
 * Holds three lookup tables that turn an enum constant's ordinal into a small case number, one
 * table each for PlaylistStatus, PlayerState and RepeatMode. All three are filled once, in the
 * static initializer, when the class first loads.
 */
package quavonix.croatia.radio.playback;

final class EnumSwitchMaps4 {
  /**
   * Indexed by PlaylistStatus ordinals and sized by PlaylistStatus.values(). It is created in its
   * declaration, which runs before the static block. Any slot not assigned below stays 0.
   */
  static final int[] $SwitchMap$quavonix$croatia$radio$ws$ErrorType = new int[PlaylistStatus.values().length];
  static final int[] $SwitchMap$quavonix$croatia$radio$ws$PlayerState;
  static final int[] $SwitchMap$quavonix$croatia$radio$ws$RepeatMode;
  
  static
  {
    // Each assignment sits in its own try, so a NoSuchFieldError for one constant leaves only that
    // slot at 0 while the rest still get filled. For example, ERROR_LOADING maps to 2.
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    // The PlayerState and RepeatMode tables are created inside the block, before their entries are
    // set. Paused maps to 4 and ALL_TRACKS to 3.
    $SwitchMap$quavonix$croatia$radio$ws$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e) {}
    $SwitchMap$quavonix$croatia$radio$ws$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$quavonix$croatia$radio$ws$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}
