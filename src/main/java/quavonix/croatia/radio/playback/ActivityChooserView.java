package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;

/**
 * The share chooser in the action bar: a button that starts the default activity at once
 * (a long press picks another default) and a button that lists the other activities in a popup.
 */
final class ActivityChooserView extends ViewGroup {
    /** Rows are marked activated only from Honeycomb on. */
    static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    final Context mContext;
    final ActivityChooserAdapter mAdapter;
    /** Passes model changes on to the adapter while the view is attached. */
    final DataSetObserver modelDataSetObserver = new ChooserDataObserver(this);
    /** The provider hosting this view, told when the popup opens and closes. */
    ActionProvider mProvider;
    PopupWindow.OnDismissListener mOnDismissListener;
    /** Starts the default activity. */
    final View mDefaultActivityButton;
    /** Opens the list of activities. */
    final View mExpandActivityOverflowButton;
    /**
     * While true, showPopup puts the default activity in the list as well, so a long press can
     * pick a new default from it.
     */
    boolean mIsSelectingDefaultActivity;
    int mInitialActivityCount = 4;

    private final View content;
    private final ImageView defaultImage;
    private final ChooserClickListener callbacks = new ChooserClickListener(this, (byte) 0);
    private final ChooserLayoutListener layoutListener = new ChooserLayoutListener(this);
    private IcsListPopupWindow popup;

    ActivityChooserView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.abs__activity_chooser_view, this, true);
        content = findViewById(R.id.abs__activity_chooser_view_content);
        mDefaultActivityButton = findViewById(R.id.abs__default_activity_button);
        mDefaultActivityButton.setOnClickListener(callbacks);
        mDefaultActivityButton.setOnLongClickListener(callbacks);
        defaultImage = (ImageView) mDefaultActivityButton.findViewById(R.id.abs__image);
        mExpandActivityOverflowButton = findViewById(R.id.abs__expand_activities_button);
        mExpandActivityOverflowButton.setOnClickListener(callbacks);
        mAdapter = new ActivityChooserAdapter(this);
        // This observer is registered for the view's whole life, unlike modelDataSetObserver,
        // which only runs while attached.
        mAdapter.registerDataSetObserver(new ChooserDataObserver2(this));
    }

    /** Whether the popup is showing. */
    boolean isShowingPopup() {
        return getListPopupWindow().isShowing();
    }

    /** The popup listing the activities, made on first use. */
    IcsListPopupWindow getListPopupWindow() {
        // Built on first use, so even isShowingPopup() creates the popup the first time it is
        // called.
        if (popup == null) {
            popup = new IcsListPopupWindow(getContext());
            popup.setAdapter(mAdapter);
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setOnItemClickListener(callbacks);
            popup.setOnDismissListener(callbacks);
        }
        return popup;
    }

    /**
     * Does nothing when the popup is not showing; otherwise it also removes the layout listener
     * that showPopup added.
     */
    void dismissPopup() {
        if (isShowingPopup()) {
            getListPopupWindow().dismiss();
            ViewTreeObserver observer = getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws IllegalStateException when it is
            // used, hence the check.
            if (observer.isAlive()) {
                observer.removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Shows the popup with at most maxActivityCount rows (Integer.MAX_VALUE: all); when more
     * activities are left, the last row is "see all".
     */
    static void showPopup(ActivityChooserView view, int maxActivityCount) {
        // Added on every call; dismissPopup and onDetachedFromWindow are the only places that
        // remove it.
        view.getViewTreeObserver().addOnGlobalLayoutListener(view.layoutListener);
        boolean defaultShown = view.mDefaultActivityButton.getVisibility() == VISIBLE;
        // A visible default button holds one activity outside the list, so one more activity fits
        // before a footer is needed.
        int offset = defaultShown ? 1 : 0;
        // With max 4 and the default shown, 5 activities fit with no footer, but 6 need one.
        boolean footer = maxActivityCount != Integer.MAX_VALUE
                && view.mAdapter.getActivityCount() > maxActivityCount + offset;
        view.mAdapter.setShowFooter(footer);
        // The footer takes one of the rows: max 4 with a footer lists 3 activities and "see all".
        view.mAdapter.setMaxActivityCount(footer ? maxActivityCount - 1 : maxActivityCount);

        IcsListPopupWindow popup = view.getListPopupWindow();
        if (!popup.isShowing()) {
            // The list includes the default activity when a new default is being chosen, or when
            // no default button is shown.
            if (view.mIsSelectingDefaultActivity || !defaultShown) {
                view.mAdapter.setShowDefaultActivity(true, defaultShown);
            } else {
                view.mAdapter.setShowDefaultActivity(false, false);
            }
            // The width is capped at half the screen or the dialog width, whichever is larger: on
            // a 720 px screen with a 320 px dimen, the cap is 360 px.
            int maxWidth = Math.max(view.getResources().getDisplayMetrics().widthPixels / 2,
                    view.getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
            popup.setContentWidth(Math.min(view.mAdapter.measureContentWidth(), maxWidth));
            popup.show();
            if (view.mProvider != null) {
                view.mProvider.subUiVisibilityChanged(true);
            }
        }
    }

    /**
     * Updates the buttons: the list button works while there is something to list, and the
     * default button shows the default activity once the history has a choice.
     */
    static void updateAppearance(ActivityChooserView view) {
        view.mExpandActivityOverflowButton.setEnabled(view.mAdapter.getCount() > 0);
        DataModel model = view.mAdapter.getDataModel();
        // The default button needs both an activity and a history entry; with no history there is
        // no default to show.
        if (model.getActivityCount() > 0 && model.getHistorySize() > 0) {
            view.mDefaultActivityButton.setVisibility(VISIBLE);
            PackageManager packageManager = view.mContext.getPackageManager();
            ResolveInfo activity = view.mAdapter.getDefaultActivity();
            view.defaultImage.setImageDrawable(activity.loadIcon(packageManager));
            // The default is now on the button, so the list leaves it out.
            view.mAdapter.setShowDefaultActivity(false, false);
        } else {
            view.mDefaultActivityButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a data model there is nothing to watch; the detach step makes the same check.
        if (mAdapter.getDataModel() != null) {
            mAdapter.getDataModel().registerObserver(modelDataSetObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdapter.getDataModel() != null) {
            mAdapter.getDataModel().unregisterObserver(modelDataSetObserver);
        }
        // The popup may still be open when the view is detached, so the layout listener is removed
        // here as well.
        ViewTreeObserver observer = getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeGlobalOnLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without the default button the view takes the full height, like other action buttons.
        if (mDefaultActivityButton.getVisibility() != VISIBLE) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.EXACTLY);
        }
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content fills the whole view, from the top-left corner.
        content.layout(0, 0, right - left, bottom - top);
    }
}
