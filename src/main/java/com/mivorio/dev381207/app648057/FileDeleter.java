/*
 * Runs File.delete on the AsyncTask background thread and hands the outcome to an optional
 * callback on the main thread.
 */
package com.mivorio.dev381207.app648057;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A null or empty path reports false without touching the filesystem.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0)
            return false;
        File file = new File(paths[0]);
        // A file that is already absent counts as success, so deleting the same path twice reports
        // true both times.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null result is treated as failure.
        if (callback != null)
            callback.onDeleted(success != null && success);
    }
}
