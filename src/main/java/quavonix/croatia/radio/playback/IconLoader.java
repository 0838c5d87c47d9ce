package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronous icon loader from <code>activity_000_icons</code> array and cache using a {@link IconCache}
 * implementation. Uses {@link LoadWorker} runnable executed in a {@link java.lang.Thread} to load icons.
 * Icons are added to a queue of {@link LoadRequest} objects.
 */
public final class IconLoader {
    /**
     * Created on the constructing thread, so deliveries posted here run on that thread's looper.
     */
    final Handler handler = new Handler();
    final LoadWorker worker = new LoadWorker(this, (byte) 0);
    final IconCache cache;
    final ArrayList pendingRequests;
    WeakReference contextRef = null;
    /**
     * Held weakly, so the array may be collected. LoadWorker then obtains a fresh one through
     * reloadIcons.
     */
    WeakReference iconArrayRef = null;
    private int iconArrayId = 0;
    Thread workerThread = null;

    IconLoader(IconCache iconCache, Context context) {
        cache = iconCache;
        pendingRequests = new ArrayList();
        iconArrayId = R.array.activity_000_icons;
        contextRef = new WeakReference(context);
        Resources resources = context.getResources();

        if (resources != null)
            iconArrayRef = new WeakReference(resources.obtainTypedArray(R.array.activity_000_icons));

        // The thread is only created here, not started.
        workerThread = new Thread(worker);
    }

    /**
     * After recycling, the reference still points at the recycled array until reloadIcons replaces
     * it.
     */
    public final void recycleIcons() {
        if (iconArrayRef != null) {
            TypedArray typedArray = (TypedArray) iconArrayRef.get();
            if (typedArray != null)
                typedArray.recycle();
        }
        return;
    }

    /**
     * The old array is recycled before a new one is obtained. Null resources leave the recycled
     * reference in place.
     */
    public final void reloadIcons(Resources resources) {

        // recycle typed array
        recycleIcons();

        if (resources != null)
            iconArrayRef = new WeakReference(resources.obtainTypedArray(iconArrayId));
    }
}
