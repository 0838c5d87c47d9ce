package quavonix.croatia.radio.playback;

import android.database.DataSetObserver;

/**
 * Observer for the underlying data model.
 */
final class ChooserDataObserver extends DataSetObserver {

    final ActivityChooserView view;

    ChooserDataObserver(ActivityChooserView view) {
        this.view = view;
    }

    @Override
    public final void onChanged() {
        super.onChanged();
        // Forwards model changes to mAdapter so the chooser's list redraws.
        view.mAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated() {
        super.onInvalidated();
        // Forwards invalidation to mAdapter as well, so the list drops its stale views.
        view.mAdapter.notifyDataSetInvalidated();
    }
}
