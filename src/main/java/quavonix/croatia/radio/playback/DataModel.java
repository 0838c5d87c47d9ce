package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chooser's data: the activities that can take the intent, ranked by the history of
 * choices, which is kept in an XML file in the app's files.
 */
final class DataModel extends DataSetObservable {
    /** Oldest records beyond this many are dropped. */
    private static final int MAX_HISTORY_SIZE = 50;
    /** How far a new default is put ahead of the old one. */
    private static final float DEFAULT_INFLATION = 5.0F;

    private final Context context;
    private final String historyFileName;
    private final List activities = new ArrayList();
    private final List history = new ArrayList();
    private final ListPairListener sorter = new PlaylistScoreSorter(this, (byte) 0);
    private Intent intent;

    DataModel(Context context, String historyFileName) {
        this.context = context;
        this.historyFileName = historyFileName;
        // History is read once, here; the activity list stays empty until setIntent is called.
        readHistory();
    }

    /**
     * Lists the activities that can take the intent, ranked by the history.
     */
    void setIntent(Intent intent) {
        this.intent = intent;
        activities.clear();
        List infos = context.getPackageManager().queryIntentActivities(intent, 0);
        for (int i = 0; i < infos.size(); i++) {
            activities.add(new ActivityEntry((ResolveInfo) infos.get(i)));
        }
        sortActivities();
    }

    int getActivityCount() {
        return activities.size();
    }

    ResolveInfo getActivity(int index) {
        // An index outside 0 to getActivityCount() - 1 throws IndexOutOfBoundsException.
        return ((ActivityEntry) activities.get(index)).resolveInfo;
    }

    int getActivityIndex(ResolveInfo activity) {
        for (int i = 0; i < activities.size(); i++) {
            // Compared by identity, so only ResolveInfo objects taken from this list are found; an
            // equal copy gives -1.
            if (getActivity(i) == activity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the highest ranked activity, or null when there is none
     */
    ResolveInfo getDefaultActivity() {
        return activities.isEmpty() ? null : getActivity(0);
    }

    int getHistorySize() {
        return history.size();
    }

    /**
     * Records the choice and returns the intent aimed at the chosen activity.
     */
    Intent chooseActivity(int index) {
        ComponentName chosen = componentAt(index);
        // setIntent must have been called first; the stored intent is copied, so it never gets a
        // component set.
        Intent choice = new Intent(intent);
        choice.setComponent(chosen);
        addHistory(new ActivityWeight(chosen, System.currentTimeMillis(), 1.0F));
        return choice;
    }

    /**
     * Ranks the activity first by giving it a record heavier than the current default's lead.
     */
    void setDefaultActivity(int index) {
        // Example: default weight 12, chosen weight 3, record weight 12 - 3 + 5 = 14. Index 0 is
        // taken as the default, so the list must be sorted and non-empty; choosing index 0 itself
        // adds 5.
        float weight = ((ActivityEntry) activities.get(0)).weight
                - ((ActivityEntry) activities.get(index)).weight + DEFAULT_INFLATION;
        addHistory(new ActivityWeight(componentAt(index), System.currentTimeMillis(), weight));
    }

    private ComponentName componentAt(int index) {
        ActivityInfo info = getActivity(index).activityInfo;
        return new ComponentName(info.packageName, info.name);
    }

    private void addHistory(ActivityWeight record) {
        // Records are appended in time order, so removing from the front drops the oldest; the
        // 51st record pushes out the first.
        history.add(record);
        while (history.size() > MAX_HISTORY_SIZE) {
            history.remove(0);
        }
        // The ranking is updated before the write, so listeners see it even when the file cannot
        // be written.
        sortActivities();
        writeHistory();
    }

    private void sortActivities() {
        sorter.onListsChanged(activities, history);
        notifyChanged();
    }

    /**
     * A missing or unreadable file leaves the history empty.
     */
    private void readHistory() {
        try {
            FileInputStream in = context.openFileInput(historyFileName);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Only historical-record start tags are read; the root and any other tags are
                // skipped.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG
                            && "historical-record".equals(parser.getName())) {
                        // A missing time or weight attribute throws, and the catch below then
                        // drops every record, not only this one.
                        history.add(new ActivityWeight(parser.getAttributeValue(null, "activity"),
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Records read before the failure are discarded too, so a half-read file counts as
            // empty.
            history.clear();
        }
    }

    /**
     * A history that cannot be written is kept for this session only.
     */
    private void writeHistory() {
        try {
            // Opening in MODE_PRIVATE replaces the file, so the whole history is rewritten on each
            // change.
            FileOutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "historical-records");
                for (int i = 0; i < history.size(); i++) {
                    ActivityWeight record = (ActivityWeight) history.get(i);
                    serializer.startTag(null, "historical-record");
                    serializer.attribute(null, "activity", record.component.flattenToString());
                    serializer.attribute(null, "time", String.valueOf(record.time));
                    serializer.attribute(null, "weight", String.valueOf(record.weight));
                    serializer.endTag(null, "historical-record");
                }
                serializer.endTag(null, "historical-records");
                serializer.endDocument();
            } finally {
                // Closing in finally releases the file even when serializing throws.
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
