/*
 * Turns the activities of a DataModel into rows for an ActivityChooserView's list, each showing an
 * activity's icon and label. The rows are the model's activities, minus the default one when it is
 * hidden, capped at maxActivityCount, then one "see all" footer row when showFooter is set. Each
 * setter calls notifyDataSetChanged only when a value changes, and the list then rebuilds through
 * getCount, getItemViewType and getView. getCount, getItem and the model getters dereference
 * dataModel, so a model must be set before the list asks for rows.
 */
package quavonix.croatia.radio.playback;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <p>
 * This class is an adapter for the list of ativities.
 * </p>
 */
final class ActivityChooserAdapter extends BaseAdapter {

    private int maxActivityCount = 4;
	/**
	 * True from the constructor on, so the default activity is listed unless
	 * setShowDefaultActivity turns it off.
	 */
	private boolean showDefaultActivity;
	private DataModel dataModel;
    /**
     * Takes effect only on Honeycomb and later, and only while showDefaultActivity is true.
     */
    private boolean highlightDefault;
	private boolean showFooter;
	/**
	 * Supplies the context for inflating rows, the observer registered on the model, and the
	 * visibility check in setDataModel.
	 */
	final ActivityChooserView chooserView;

    ActivityChooserAdapter(ActivityChooserView activityChooserView) {
    	this.chooserView = activityChooserView;
        this.showDefaultActivity  = true;
    }

    /**
	 * Measures the width of the widest view.
	 * @return An int describing the width.
	 */
    public final int measureContentWidth() {
    	// Lifts the cap so getCount covers every activity and the result fits the widest row, not
    	// just the visible ones; the old cap is put back after the loop.
    	int prevMaxActivityCount = this.maxActivityCount;
        this.maxActivityCount = Integer.MAX_VALUE;

        int width = 0;
        View itemView = null;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // One view is recycled through getView for every row and measured with no parent, so
            // only its own content sets the width; with the footer on, its row is measured too.
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        this.maxActivityCount = prevMaxActivityCount;

        return width;
    }

    /**
	 * Sets the maximum number of activities to display.
	 * @param Max number to display.
	 */
    public final void setMaxActivityCount(int maxActivityCount) {
        // Skipping an equal value avoids a needless rebuild of the list.
        if (this.maxActivityCount != maxActivityCount) {
            this.maxActivityCount = maxActivityCount;
            notifyDataSetChanged();
        }
    }

    /**
	 * Sets the model backing this adapter.
	 * @param Model.
	 */
    public final void setDataModel(DataModel dataModel) {
        // Set dataset observer.
    	DataModel oldDataModel = chooserView.mAdapter.dataModel;
        // The old model is read from the chooser view's adapter, and the observer is moved only
        // while the chooser view is shown; while it is hidden, this method neither registers nor
        // unregisters it.
        if (oldDataModel != null && chooserView.isShown()) {
            try {
                oldDataModel.unregisterObserver(chooserView.modelDataSetObserver);
            } catch (IllegalStateException e) {
                // The observer was not registered.
            }
        }

        this.dataModel = dataModel;
        if (dataModel != null && chooserView.isShown()) {
            dataModel.registerObserver(chooserView.modelDataSetObserver);
        }
        notifyDataSetChanged();
    }

    /**
	 * Set footers visible.
	 * @param Visibility flag.
	 */
    public final void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    /**
	 * Sets whether to show the default activity.
	 * @param Visibility flag.
	 * @param Highlight default activity as pressed.
	 */
    public final void setShowDefaultActivity(boolean showDefaultActivity,
            boolean highlightDefaultActivity) {
        // A change in either flag rebuilds the list: the first changes the row count, the second
        // how row 0 looks.
        if (this.showDefaultActivity != showDefaultActivity
                || this.highlightDefault != highlightDefaultActivity) {
            this.showDefaultActivity = showDefaultActivity;
            this.highlightDefault = highlightDefaultActivity;
            notifyDataSetChanged();
        }
    }

    /**
	 * Returns the default activity.
	 * @return Activity Default activity.
	 */
    public final ResolveInfo getDefaultActivity() {
        return dataModel.getDefaultActivity();
    }

    /**
	 * Returns the activity count in the model.
	 * @return Count Size of the data model.
	 */
    public final int getActivityCount(){
        return dataModel.getActivityCount();
    }

    /**
	 * Returns the maximum number of activities to display.
	 * @return Number of items to display.
	 */
    public final int getMaxActivityCount() {
        return maxActivityCount;
    }

    /**
	 * Returns the model backing this adapter.
	 * @return Data model.
	 */
    public final DataModel getDataModel() {
        return dataModel;
    }

    /**
	 * Check if the default activity should be shown.
	 */
    public final boolean isDefaultActivityShown() {
        return showDefaultActivity;
    }

    @Override
    public final int getCount() {
        // Example: 6 activities, a default present and hidden, cap 4, footer on: 6 becomes 5, then
        // 4 by the cap, then 5 with the footer row.
        int count = dataModel.getActivityCount();
        if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
            count--;
        }
        count = Math.min(count, maxActivityCount);
        if (showFooter) {
            count++;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        switch (getItemViewType(position)) {
            case 1:
                return null;
            case 0:
                // With the default hidden, positions shift by one so model index 0 is skipped:
                // list position 0 reads model index 1.
                if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
                    position++;
                }
                return dataModel.getActivity(position);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Only the last position can be the footer, and only while showFooter is set.
        if (showFooter && position == getCount() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                // A recycled view is reused only if its id is still the activity-row id; otherwise
                // a fresh row is inflated.
                if (convertView == null
                        || convertView.getId() != R.id.abs__list_item) {
                    convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                            R.layout.abs__activity_chooser_view_list_item, parent, false);
                }

                PackageManager packageManager = chooserView.mContext.getPackageManager();

                // Set the icon
                ImageView iconView = (ImageView) convertView.findViewById(R.id.abs__icon);
                // getItem applies the hidden-default offset, so icon and label match the shown
                // position.
                ResolveInfo activity = (ResolveInfo) getItem(position);
                iconView.setImageDrawable(activity.loadIcon(packageManager));

                // Set the title.
                TextView titleView = (TextView) convertView.findViewById(R.id.abs__title);
                titleView.setText(activity.loadLabel(packageManager));

                // setActivated exists only from Honeycomb on; the else branch matters because a
                // recycled row keeps its earlier activated state.
                if (ActivityChooserView.IS_HONEYCOMB) {
                    if (showDefaultActivity && position == 0 && highlightDefault) {
                        convertView.setActivated(true);
                    } else {
                        convertView.setActivated(false);
                    }
                }
                return convertView;

            case 1:
                // The footer reuses the row layout with its id set to 1, so a recycled footer view
                // is recognised and returned with its text already set.
                if (convertView != null && convertView.getId() == 1) {
                    return convertView;
                }
                convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                        R.layout.abs__activity_chooser_view_list_item, parent, false);
                convertView.setId(1);
                TextView titleView2 = (TextView) convertView.findViewById(R.id.abs__title);
                titleView2.setText(chooserView.mContext.getString(R.string.activity_chooser_view_see_all));
                return convertView;
        }
        throw new IllegalArgumentException();
    }
}
