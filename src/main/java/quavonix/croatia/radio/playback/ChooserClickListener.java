/*
 * Drives an activity chooser view from user input: button taps launch the default activity or open
 * the popup, a long tap enters default-selection mode, list taps set the default or launch, and
 * dismissal is passed on. The view's mIsSelectingDefaultActivity flag links these handlers:
 * long-click sets it, the expand button clears it, and onItemClick reads it. Launches go through
 * the adapter's data model.
 */
package quavonix.croatia.radio.playback;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

/**
 * One listener for the default activity button, the expand button, list rows and popup
 * dismissal. Any view it was not set up for throws.
 */
final class ChooserClickListener
        implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener {

        /**
         * Every handler reads and writes this view's fields directly: its buttons, adapter,
         * context, provider and popup state.
         */
        final ActivityChooserView chooserView;

        private ChooserClickListener(ActivityChooserView chooserView) {
                this.chooserView = chooserView;
        }

        /**
         * The byte argument is unused; this overload only delegates to the private constructor.
         */
        ChooserClickListener(ActivityChooserView chooserView, byte marker) {
                this(chooserView);
        }

        @Override
                public void onClick(View view) {
                        if (view == chooserView.mDefaultActivityButton) {
                                chooserView.dismissPopup();
                                ResolveInfo defaultActivity = chooserView.mAdapter.getDefaultActivity();
                                // The default activity is turned back into its model index so that
                                // chooseActivity launches that same entry.
                                final int index = chooserView.mAdapter.getDataModel().getActivityIndex(defaultActivity);
                                Intent launchIntent = chooserView.mAdapter.getDataModel().chooseActivity(index);
                                // chooseActivity may yield null, and then the tap only closes the
                                // popup.
                                if (launchIntent != null) {
                                        chooserView.mContext.startActivity(launchIntent);
                                }
                        } else if (view == chooserView.mExpandActivityOverflowButton) {
                                // Opening from the expand button shows the list in launch mode,
                                // limited to the initial count.
                                chooserView.mIsSelectingDefaultActivity = false;
                                ActivityChooserView.showPopup(chooserView, chooserView.mInitialActivityCount);
                        } else {
                                throw new IllegalArgumentException();
                        }
                }

                @Override
                public void onDismiss() {
                        // The outer dismiss listener is notified first, then the provider is told
                        // its sub-UI is hidden; each step is skipped when its target is null.
                        if (chooserView.mOnDismissListener != null) {
                                chooserView.mOnDismissListener.onDismiss();
                        }
                        if (chooserView.mProvider != null) {
                                chooserView.mProvider.subUiVisibilityChanged(false);
                        }
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Type 1 reopens the popup with Integer.MAX_VALUE as the count, so no
                        // limit applies; type 0 is an activity row.
                        switch (((ActivityChooserAdapter) parent.getAdapter())
                                .getItemViewType(position)) {
                                case 1:
                                        ActivityChooserView.showPopup(chooserView, Integer.MAX_VALUE);
                                        break;
                                case 0:
                                        chooserView.dismissPopup();
                                        // In default-selection mode, tapping row 0 leaves the
                                        // default unchanged; any later row becomes the new default
                                        // through setDefaultActivity(position).
                                        if (chooserView.mIsSelectingDefaultActivity) {
                                                if (position > 0) {
                                                        chooserView.mAdapter.getDataModel().setDefaultActivity(position);
                                                }
                                        } else {
                                                // When the default activity is hidden from the list,
                                                // rows sit one below the model indexes, so tapping
                                                // row 0 launches model index 1.
                                                if (!chooserView.mAdapter.isDefaultActivityShown()) {
                                                        position++;
                                                }
                                                Intent launchIntent = chooserView.mAdapter.getDataModel().chooseActivity(position);
                                                if (launchIntent != null) {
                                                        chooserView.mContext.startActivity(launchIntent);
                                                }
                                        }
                                        break;
                                default:
                                        throw new IllegalArgumentException();
                        }

                }

                @Override
                public boolean onLongClick(View view) {
                        if (view == chooserView.mDefaultActivityButton) {
                                // Default-selection mode is entered only when the adapter has
                                // items; with none the long tap does nothing but is still consumed
                                // by returning true.
                                if (chooserView.mAdapter.getCount() > 0) {
                                        chooserView.mIsSelectingDefaultActivity = true;
                                        ActivityChooserView.showPopup(chooserView, chooserView.mInitialActivityCount);
                                }
                        } else {
                                throw new IllegalArgumentException();
                        }
                        return true;
                }
        }
