package com.mivorio.dev516441.app746246;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the listener on the main thread */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
