/*
 * Keeps an ActivityChooserView's list popup in step with layout passes. On each global layout it
 * dismisses the popup once the view is no longer shown, or shows it again and reports sub-UI
 * visibility to the provider when one is set.
 */
package quavonix.croatia.radio.playback;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final ActivityChooserView view;

   ChooserLayoutListener(ActivityChooserView view) {
      this.view = view;
   }

   @Override
   public final void onGlobalLayout() {
      // The popup is shown or dismissed only while isShowingPopup() is true.
      if(view.isShowingPopup()) {
         if(!view.isShown()) {
            view.getListPopupWindow().dismiss();
         } else {
            view.getListPopupWindow().show();
            if(view.mProvider != null) {
               view.mProvider.subUiVisibilityChanged(true);
            }
         }
      }

   }
}
