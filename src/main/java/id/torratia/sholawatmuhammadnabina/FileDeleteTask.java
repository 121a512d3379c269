/*
 * Runs one file deletion as an AsyncTask: doInBackground deletes, and onPostExecute hands the
 * result to the constructor's callback.
 */
package id.torratia.sholawatmuhammadnabina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path passed to execute off the main thread, then tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
