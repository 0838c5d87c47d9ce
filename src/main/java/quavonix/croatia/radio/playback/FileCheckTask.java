package quavonix.croatia.radio.playback;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread, and reports whether it was deleted to
 * its {@link DeleteListener} on the main thread.
 */
final class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteListener listener;

    FileCheckTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. delete() returns false rather than throwing when the file
        // is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Never null here, because doInBackground boxes a plain boolean.
        listener.onDeleteResult(result);
    }
}
