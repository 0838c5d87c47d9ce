/*
 * Reads a saved cache back on the IntentService worker thread, rebuilding it from the raw parcel
 * bytes that AudioCacheSaver writes, and reports the outcome by broadcast.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the {@link AudioCacheMap} saved in the app file named by the FILENAME extra, and broadcasts
 * LOADED with it in the AUDIO_CACHE extra, or ERROR. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
        // The action starts as LOADED and changes to ERROR only on an IOException; both carry the
        // filename so a receiver can tell which cache answered.
        final Intent bi = new Intent("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
        AudioCacheMap cache = new AudioCacheMap();
        // A missing file skips reading, so the fresh empty map goes out as LOADED.
        if (getFileStreamPath(filename).exists()) {
            final Parcel parcel = Parcel.obtain();
            try {
                final FileInputStream in = openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1, without asking the file's
                // length first.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the position at the end of the data, so it is set back to 0
                // before the map reads from it.
                parcel.setDataPosition(0);
                cache = new AudioCacheMap(parcel, (byte) 0);
            } catch (IOException e) {
                e.printStackTrace();
                // A null cache makes the ERROR broadcast go out without an AUDIO_CACHE extra.
                cache = null;
                bi.setAction("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        if (cache != null) bi.putExtra("quavonix.croatia.radio.ws.extra.AUDIO_CACHE", cache);
        sendBroadcast(bi);
    }
}
