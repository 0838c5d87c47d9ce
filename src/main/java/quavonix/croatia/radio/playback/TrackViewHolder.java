package quavonix.croatia.radio.playback;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holding temporary information about the track.
 */
final class TrackViewHolder {
    /**
     * View references reused for one track row.
     */
    TextView artistView;
    TextView titleView;
    ImageView artView;
}
