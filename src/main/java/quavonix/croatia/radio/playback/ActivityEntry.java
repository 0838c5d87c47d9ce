package quavonix.croatia.radio.playback;

import android.content.pm.ResolveInfo;

/**
 * An activity that can take the chooser's intent, with the weight the sorter gave it. Entries
 * sort by weight, heaviest first.
 */
final class ActivityEntry implements Comparable {
    public final ResolveInfo resolveInfo;
    public float weight;

    ActivityEntry(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(Object other) {
        // The arguments are reversed, so heavier entries sort first: weights 2.0 and 0.5 sort as
        // 2.0, then 0.5.
        return Float.compare(((ActivityEntry) other).weight, weight);
    }
}
