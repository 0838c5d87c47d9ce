/*
 * Callback contract with a plain action and an action given a View.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

public abstract interface ViewActionListener
{
  public abstract void onAction();
  
  public abstract void onViewAction(View view);
}
