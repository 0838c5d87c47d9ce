/*
 * Writes the cache on the IntentService worker thread: the map is flattened into a Parcel, and its
 * marshalled bytes become the whole file, which AudioCacheLoader unmarshalls in the same field
 * order.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the {@link AudioCacheMap} given in the AUDIO_CACHE extra to the app file named by the
 * FILENAME extra, and broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("quavonix.croatia.radio.ws.extra.AUDIO_CACHE");
        // SAVED is assumed and becomes ERROR only when opening or writing the file throws an
        // IOException.
        String action = "quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.SAVED";
        final Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            out.write(parcel.marshall());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            action = "quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // The parcel is recycled on both paths, so it goes back to the pool.
            parcel.recycle();
        }
        final Intent bi = new Intent(action);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
        sendBroadcast(bi);
    }
}
