/*
 * Deletes the given paths on an AsyncTask worker and reports one combined result to the listener
 * on the main thread.
 */
package com.torveza.newsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted; a failed delete makes the result
            // false, but the loop still tries the rest.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
