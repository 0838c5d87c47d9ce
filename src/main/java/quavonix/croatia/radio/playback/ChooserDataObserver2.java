package quavonix.croatia.radio.playback;

import android.database.DataSetObserver;

/**
 * Passes adapter data changes on to the chooser view through updateAppearance.
 */
final class ChooserDataObserver2 extends DataSetObserver {
    final ActivityChooserView chooserView;

    ChooserDataObserver2( ActivityChooserView chooserView ) {
        super();
        this.chooserView = chooserView;
    }

    @Override
    public final void onChanged() {
        // The super call comes first so the base class behaviour still runs.
        super.onChanged();
        ActivityChooserView.updateAppearance( chooserView );
    }
}
