/*
 * Recomputes entry weights from a history of weighted records and sorts the entry list.
 * onListsChanged zeroes each entry's weight, indexes entries by package name and adds decayed
 * record weights. It then sorts with the entries' own ordering.
 */
package quavonix.croatia.radio.playback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlaylistScoreSorter
    implements ListPairListener
{

    private PlaylistScoreSorter(DataModel model)
    {
        owner = model;
        scoresByPackage = new HashMap();
    }

    /**
     * The byte argument is ignored.
     */
    PlaylistScoreSorter(DataModel model, byte byte0)
    {
        this(model);
    }

    @Override
    public final void onListsChanged(List list, List list1)
    {
        Map map = scoresByPackage;
        map.clear();
        int j = list.size();
        for(int k = 0; k < j; k++)
        {
            ActivityEntry entry = (ActivityEntry)list.get(k);
            entry.weight = 0.0F;
            // Entries that share a package name overwrite each other in the map, so only the last
            // such entry in the list collects weight.
            map.put(entry.resolveInfo.activityInfo.packageName, entry);
        }

        // Walk the history from newest to oldest; each older record counts 0.95 times as much
        float f1 = 1.0F;
        for(int i = list1.size() - 1; i >= 0; i--)
        {
            ActivityWeight record = (ActivityWeight)list1.get(i);
            ActivityEntry entry2 = (ActivityEntry)map.get(record.component.getPackageName());
            if(entry2 != null)
            {
                float f2 = entry2.weight;
                float f3 = record.weight;
                entry2.weight = f3 * f1 + f2;
                // Decay advances only on matched records. For example, three matching records of
                // weight 1, newest first, give 1 + 0.95 + 0.9025 = 2.8525.
                f1 *= 0.95F;
            }
        }

        Collections.sort(list);
    }

    private final Map scoresByPackage;
    final DataModel owner;
}
