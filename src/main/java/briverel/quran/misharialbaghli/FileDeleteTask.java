/*
 * Deletes the given paths on a worker thread and hands one combined result to the callback on the
 * main thread.
 */
package briverel.quran.misharialbaghli;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; a file that is already gone counts as deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // delete() also returns false for a file that was never there, so a path fails only
            // when the file still exists afterwards.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
