/*
 * Downloads one URL per queued intent into a file or directory on the IntentService worker thread,
 * and reports each stage as a local broadcast (downloading, progress, downloaded, error,
 * cancelled). Every broadcast carries the request's extras plus the source URI, so receivers can
 * match it to their request. onStartCommand runs before the intent is queued, so a cancel request
 * acts at once: it sets the shared cancelled flag and the progress listener's flag, matching
 * against the sourceUri and timestamp that onHandleIntent stored for the running download.
 * downloadFile holds a Wi-Fi lock for the duration of the transfer.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {



    /**
     * Turns download callbacks into progress broadcasts and hands its cancelled flag back as the
     * return value of each onProgress call.
     */
    private final class ProgressListener implements NetworkUtils.DownloadCallback {
        boolean cancelled;
        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;

        ProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressStep() {
            // Reports every 5% of the total, but never less than 2 MiB: a 100 MiB file gives 5 MiB
            // steps, while a 10 MiB file or an unknown length of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
        }

        @Override
        public final void setContentLength(long bytesToDownload) {
            totalBytes = bytesToDownload;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(sourceUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * These are written on the worker thread and read in onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download still running when the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    /**
     * Broadcasts are skipped by the listener once it is cancelled.
     */
    private void broadcastProgress(String sourceUri, long progressBytes, long totalBytes, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);

    }



    private void broadcastError(String sourceUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand, it is no download
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Kept in fields so that a later cancel request can be matched against the running
        // download; a missing timestamp reads as 0.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);


        // The error is broadcast with the request extras, even when the URI itself is missing.
        if (sourceUri == null || destinationPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancel that arrives mid-download is reported as
        // cancelled, never as downloaded.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null file means an error broadcast was already sent.
        if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String sUri = intent.getStringExtra(EXTRA_FROM_URI);

                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must be
                // no older than the download, e.g. a cancel stamped 400 does not stop a download
                // stamped 500.
                final boolean tsMatched = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;

                // A cancel without a URI stops whatever is running; an empty URI matches nothing.
                if (sUri == null || (sUri.length() > 0 && sUri.equals(this.sourceUri) && tsMatched)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // the download that stops broadcasts the cancel
                    stopSelf();
                }

            }
        }
        // The cancel intent is still queued, and onHandleIntent discards it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        if (sourceUri == null || destinationPath == null)
            return null;

        File file = new File(destinationPath);
        // For a directory, the file name is guessed from the URL and the file is placed inside it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, fileName);
        }

        // With overwrite off and the file already present, nothing is fetched and the existing
        // file is returned, so the caller still broadcasts it as downloaded.
        if (overwrite || !file.exists()) {

            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {

                if (lock != null) {
                    // Not reference counted, so the single release in finally frees it; if acquire
                    // fails, the failure is only logged and the download goes on.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    downloadingIntent.putExtras(requestIntent.getExtras());

                downloadingIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadingIntent);

                // The listener gets a copy of the request intent and inherits the current cancel
                // flag, so a cancel that came earlier stops progress reports from the first
                // callback.
                progressListener = new ProgressListener(sourceUri, new Intent(requestIntent));
                progressListener.cancelled = cancelled;
                ProgressListener listener = progressListener;
                if (sourceUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = NetworkUtils.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is raised as FileNotFoundException, so it ends in
                    // the same error broadcast as any other IOException.
                    if (unacceptableMimeTypes != null && NetworkUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    NetworkUtils.downloadToFile(connection, file, listener);
                }

            } catch (IOException e) {
				e.printStackTrace();
                broadcastError(sourceUri, e.getMessage(), requestIntent);
                return null;
            } finally {
                // Runs on every exit, including the error return, so the lock never outlives the
                // download.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }

        }
        return file;


    }


    /**
     * Intent actions and extra keys shared by callers and the broadcasts this service sends.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app746246.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app746246.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev516441.app746246.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev516441.app746246.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev516441.app746246.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev516441.app746246.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev516441.app746246.extra.OVERWRITE";
}
