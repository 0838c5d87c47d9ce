package quavonix.croatia.radio.playback;

import android.view.ViewTreeObserver;

/**
 * Keeps the chooser popup in step with the view's visibility after each layout pass.
 */
final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final ActivityChooserView view;

   ChooserLayoutListener(ActivityChooserView view) {
      this.view = view;
   }

   @Override
   public final void onGlobalLayout() {
      // The popup is shown or dismissed only while c() is true.
      if(view.c()) {
         if(!view.isShown()) {
            view.f().dismiss();
         } else {
            view.f().show();
            if(view.mOnUnsubUiVisibilityChangedListener != null) {
               view.mOnUnsubUiVisibilityChangedListener.subUiVisibilityChanged(true);
            }
         }
      }

   }
}
