/*
 * Reads a saved audio cache map from the app-private file named in the request and registers it
 * with AudioCacheService if the read was not cancelled. It then reports the outcome as a local
 * broadcast. Requests run one at a time on the IntentService worker thread. onDestroy sets the
 * cancel flag of a read still running, and load checks that flag between entries.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads a saved audio cache map and registers it with AudioCacheService */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    private Cancelable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This one extra names both the private file to read and the key that the loaded map is
        // registered under.
        final String fileName = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
        final AudioCacheMap cacheMap = new AudioCacheMap();
        final Cancelable task = new CancelFlag();
        // Kept in a field so that onDestroy, which runs on the main thread, can cancel the read in
        // progress.
        cacheTask = task;
        String result;
        try {
            cacheMap.load(this, fileName, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cacheTask = null;

        // The action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The request's extras are
        // copied onto it so that receivers can tell which file the result belongs to.
        final Intent broadcastIntent = new Intent("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
