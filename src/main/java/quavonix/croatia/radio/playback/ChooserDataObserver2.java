package quavonix.croatia.radio.playback;

import android.database.DataSetObserver;

/**
 * Passes adapter data changes on to the chooser view through updateAppearance.
 */
final class ChooserDataObserver2 extends DataSetObserver {
    final ActivityChooserView actview_loc;

    ChooserDataObserver2( ActivityChooserView activityPicker ) {
        super();
        actview_loc = activityPicker;
    }

    @Override
    public final void onChanged() {
        // The super call comes first so the base class behaviour still runs.
        super.onChanged();
        ActivityChooserView.updateAppearance( actview_loc );
    }
}
