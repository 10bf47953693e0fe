package com.bririro.nissa.sabyan.offline.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDone(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, after the delete.
        callback.onDone(success);
    }
}
