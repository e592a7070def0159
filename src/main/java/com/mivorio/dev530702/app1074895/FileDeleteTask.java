/*
 * Deletes the given paths on a background thread and hands one flag to an optional listener on the
 * main thread. The flag is true only when every path named a file that is now absent.
 */
package com.mivorio.dev530702.app1074895;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onResult(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A call with no paths gives false, so an empty call never reports success.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            if (path == null || path.isEmpty()) {
                deleted = false;
                continue;
            }
            File file = new File(path);
            // A failed delete still counts when the file is already gone, and &= keeps one failure
            // from being undone by later successes.
            deleted &= (file.delete() || !file.exists());
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
