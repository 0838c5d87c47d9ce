/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, folder and
 * sound type extras, builds the media store values, and opens a stream from the asset or the URL.
 * It then copies the bytes into a new media store entry and broadcasts the outcome, whether or not
 * a step failed.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets the file of an audio item as the ringtone, notification sound or alarm sound: the file (an
 * asset in the playlist's folder, or the item's URL) is copied into the public folder of that sound
 * type and set with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra, the sound is set as the phone ringtone.
        final int type = intent.getIntExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET";
        try {
            // Notification and alarm types use their own public folders; any other value,
            // including unknown ones, uses the ringtones folder.
            final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the last segment of the item's URI as its name; for example, a URI
            // ending in /songs/intro.mp3 gives intro.mp3.
            final String name = Uri.parse(item.getUri()).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Only one of the three flags is set true, chosen by the same type test as the folder.
            values.put((type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : (type == RingtoneManager.TYPE_ALARM) ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            // A null or empty folder opens the asset by its URI alone; otherwise folder "pop" and
            // URI "a.mp3" open "pop/a.mp3".
            final InputStream in = item.isAsset()
                    ? getAssets().open(((folder == null) || (folder.length() == 0)) ? item.getUri() : folder + "/" + item.getUri())
                    : new URL(item.getUri()).openStream();
            final Uri uri;
            final OutputStream out;
            // From Android 10 the bytes are written through the new media store entry; on earlier
            // versions they go straight to a file in the public folder, and the entry records that
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else {
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is not checked; if the folder still cannot be made, opening
                // the FileOutputStream throws and the error path is taken.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
                out = new FileOutputStream(file);
            }
            // Copies until read returns -1; a read may return fewer bytes than the buffer holds,
            // so only n bytes are written each pass.
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // The default sound is pointed at the new entry only after the copy has finished.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e) {
            // A missing file or media store entry, or no permission to change the settings
            e.printStackTrace();
            // RuntimeException is caught as well; for example, a missing item extra fails with a
            // NullPointerException when its URI is read.
            action = "quavonix.croatia.radio.ws.SetRingtoneService.ERROR";
        }
        // The broadcast is sent in every case, so receivers learn the outcome from the action
        // alone; no extras are attached.
        final Intent bi = new Intent(action);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(bi);
    }
}
