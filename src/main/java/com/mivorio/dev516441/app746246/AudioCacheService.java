/*
 * Keeps a per-file map of audio cache items and drives separate started services that load, save,
 * download and update those maps, reacting to their results through local broadcasts. Callers pick
 * a cache file with selectFile, which saves the previous map and then reuses or loads the new one
 * through a static registry that outlives any one service instance. Downloads go through
 * enqueueDownload, which marks an item QUEUED, starts FileDownloader and moves the service into
 * the foreground. Four receivers registered in onCreate turn worker broadcasts into state changes
 * on cacheMap, AudioCache broadcasts for the UI, and updates to pendingDownloads and
 * activeDownloads. When the active count reaches zero, the map is saved if lastChangeTime is later
 * than lastSaveTime and the foreground notification is removed.
 */
package com.mivorio.dev516441.app746246;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AsyncLoader {

	/**
	 * URIs this service has queued or has seen start downloading. The set is null while empty:
	 * trackPendingDownload creates it lazily, and every removal path sets it back to null once the
	 * last entry goes, so each reader checks for null first.
	 */
	private Set<String> pendingDownloads;

    /** File queued for loading once the current save completes */
    private String queuedFile = "";

    /** Registry of audio cache maps **/
    private static Map<String,AudioCacheMap> cacheRegistry;

    /** Set and get a map by filename, for sharing between service sessions */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // A null or empty filename is ignored. A null map removes the entry, which is how a name
        // is unregistered. The static registry is created on the first registration. startSaver
        // registers a map here before it puts only the filename into the saver intent.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(filename,map);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /** Callback from AudioCacheMap on status change */
    private StatusListener statusListener;

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used where no message is
     * available: saver ERROR, loader FILE_NOT_FOUND and ERROR for plain loads, and downloader
     * errors that arrive without text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file finished loading. It is also sent after a merge, with the
     * name of the merged-away file.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load that this service is tracking reports cancellation.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

	/** Returns true if cache needs to be saved */
	private boolean hasChanged() {
        // Both values are wall-clock timestamps that start at 0, so a new instance reports no
        // change until something stamps lastChangeTime. That happens on every item status change
        // and after a load or merge. lastSaveTime moves only when the saver reports SAVED for
        // savingFile.
        return lastChangeTime > lastSaveTime;
	}

	/** Save cache (if any pending changes) */
	private void saveIfChanged() {
		// Writes the current map under currentFile. startSaver ignores an empty currentFile, so
		// nothing is saved before a file has been selected.
		if (hasChanged()) {
            startSaver(currentFile, cacheMap);
		}
	}

	/** Save a copy of the specified cache map to disk */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /** Load specified cache map from disk */
    final void loadCache(String filename) {
        // Skips a file that is already loading. loadingFile is cleared by the loader receiver on
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and after that the same name can be loaded
        // again. If this load is the one waiting in queuedFile, the queue entry is cleared so the
        // saver receiver does not start it a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile) ) {
            // Start loading the file
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

	/** Load and copy progress/status from specified cache map, then delete the file.
     * Starts dedicated AudioCacheLoader service */
    public final void loadAndMerge(String filename) {
        // Files flagged "notfound_" in preferences are skipped, so a merge file that has already
        // been merged or was missing is not requested again. The current file is skipped as well.
        // loadingFile is not set here, so merge loads never block an ordinary loadCache of the
        // same name. The LOADED reply carries MERGE_AND_DELETE and takes the merge branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            final boolean notFound = filename.length() > 0 ? getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false) : false;
            if (!notFound && !filename.equals(currentFile) ) {
                // Start loading the file
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev516441.app746246.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Persists the flag that loadAndMerge checks. apply() writes asynchronously. It is called
     * after a successful merge and when a merge load reports FILE_NOT_FOUND, in both cases so the
     * file is not requested again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /** Selects new cache file and loads it, if required. */
    public final void selectFile(String filename) {
        // When a map and a current file exist, the old map is registered and saved under its own
        // name before the switch, and mergeAndDelete becomes false so its entries stay out of the
        // new file's map. With no current file, for example a new instance whose currentFile is
        // "", mergeAndDelete stays true. Whatever was built up in cacheMap is then merged into an
        // already registered map for the new name.
        if (filename.length() > 0) {
            // New selected file
            boolean mergeAndDelete = true;
            if (cacheMap != null) {
                // Reselecting the current file returns before anything is saved or loaded.
                if (filename.equals(currentFile))
                    return; // Nothing to do
                if (currentFile != null && currentFile.length() > 0) {
                    // Save current cache map
                    registerCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                    mergeAndDelete = false;
                }
            }

            setCurrentFile(filename,mergeAndDelete);
        }
    }

    /** Set currently selected filename and start loading it */
    private void setCurrentFile(String filename, boolean mergeAndDelete) {
        // If no map is registered under the name, a fresh map replaces cacheMap, is registered,
        // and a disk load starts. When the loader's LOADED arrives for currentFile, this method
        // runs again and takes the registered-map branch with whatever map is registered under the
        // name at that point. If a map is registered, it is adopted directly and no load is
        // started.
        final AudioCacheMap prevMap = getCacheMap(filename);
        if (prevMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = this.cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // The registry is static, and onDestroy nulls both callbacks on its map. A map left
            // behind by an earlier instance therefore has to be rewired to this instance's
            // listeners before it is used.
            prevMap.deleteCallback = this.deleteCallback;
            // Previous cache map loaded
            prevMap.statusListener = this.cacheStatusListener;
            // Merging only happens when it is requested and the maps are different objects, so a
            // map is never merged into itself. Example: selectFile("a") with currentFile "" and a
            // registered map for "a" calls that map's mergeFrom with the old cacheMap.
            if (mergeAndDelete && cacheMap != null && prevMap != cacheMap)
                prevMap.mergeFrom(cacheMap);
            cacheMap = prevMap;
        }
        // currentFile changes only after cacheMap has been swapped. Receivers compare against
        // currentFile, so the pair stays consistent on the main thread.
        currentFile = filename;
    }

    /** Callback with the result of a file deletion */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Handed to every map this service creates or adopts. It is declared before the cacheMap
        // field because field initializers run in textual order; if it were declared later, the
        // cacheMap initializer would receive null. Success sends DELETED, and failure sends ERROR
        // with a localized message naming the path.
        @Override
        public final void onDeleteResult(String key, String path,
                                         boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Callback when a CacheItem state changes */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Every item status change stamps lastChangeTime, which is what later makes
            // saveIfChanged and ONLY_IF_CHANGED saves actually write.
            lastChangeTime = System.currentTimeMillis();

            // Send update intent to notify the UI of the status change
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev516441.app746246.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev516441.app746246.extra.FILE", key);
            // The UI receives the state as its enum name string together with the item key.
            broadcastManager.sendBroadcast(intent);
            // If listener connected, notify of state change
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /** Cache map of the current file */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /** File currently being saved to disk */
	private String savingFile;
    /** File currently being loaded from disk */
    private String loadingFile;
    /** Time of last change to the "current" cache map */
	private long lastChangeTime;
    /** Time of last save to disk */
    private long lastSaveTime;
    /** Filename for current cache map */
	private String currentFile = "";

    // Broadcast receiver for AudioCacheSaver messages
    private AudioCacheSaverReceiver saverReceiver;
    // And loader messages
    private AudioCacheLoaderReceiver loaderReceiver;
    // And updater messages
    private AudioCacheUpdaterReceiver updaterReceiver;
    // And downloader messages
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate; each broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager broadcastManager;

	/** Number of active downloads */
	private int activeDownloads;

    // For managing persistent foreground notification while downloading
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once on the "audio_cache" channel that onCreate creates on API 26 and later, then
     * reused. Progress updates only change the text and progress bar, and setOnlyAlertOnce keeps
     * the repeated notify calls silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Reports a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String uri, String localFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.TO_PATH", localFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the item key. It is used for failed deletes.
     */
    final void broadcastError(String uri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted local file with its source URI and former path.
     */
    final void broadcastDeleted(String uri, String localFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev516441.app746246.extra.TO_PATH", localFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a name that is already being saved; the saver receiver clears savingFile on SAVED,
     * CANCELLED or ERROR. Only one name is tracked: if "b" starts while "a" is still saving,
     * savingFile becomes "b" and the later result for "a" is ignored. startForegroundService lets
     * the saver start even while the app is in the background.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
            && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on when it was queued under the file
     * that is current now, or when the current map already marks the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The downloader echoes the AUDIO_CACHE_FILENAME that enqueueDownload or
            // cancelDownload took from currentFile at the time. Example: a download queued under
            // "a" finishes after selectFile("b"), so forCurrentFile is false.
            final boolean forCurrentFile = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME") != null
                    && intent.getStringExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME").equals(currentFile);

            if ("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Let people know this file as started downloading
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                // Tracking here also covers downloads this instance never counted, such as one
                // started by an earlier instance. activeDownloads is not raised for these. If such
                // a download finishes at count 0, the decrement gives -1, which is clamped back to
                // 0 before saving and leaving the foreground.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    trackPendingDownload(fromUri);

                    // Send broadcast
                    broadcastDownloading(fromUri, path);
                }
            }


            // Completion: the item is marked downloaded, autoplay fires, bookkeeping runs, and
            // DOWNLOADED is rebroadcast. The non-current-file handling below runs outside the URI
            // check.
            if ("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {

					final String localFile = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.TO_PATH");

                    // Update cache map
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The downloader passes the AUTOPLAY flag and PendingIntent through from
                    // enqueueDownload. A cancelled PendingIntent just means nothing is played.
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false)) {
                        PendingIntent callback = intent.getParcelableExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay target is gone, nothing to play
                            }
                        }
                    }

                    // Whether this download counts towards the active downloads
                    boolean isAppDownload = forCurrentFile || isPendingDownload(fromUri);

                    // Removal has to come after isAppDownload is computed. If the order were
                    // reversed, isPendingDownload would already be false, and a non-current
                    // download would never lower activeDownloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Let people know this file as downloaded
                    broadcastDownloaded(fromUri, localFile);

                    // Update the active download count and clear the notification & foreground when no more downloads pending
                    if (isAppDownload) {
                        // Clamping to zero absorbs completions that were never counted. Reaching
                        // zero saves pending changes and removes the foreground notification; true
                        // removes it.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

				// A download queued under another cache file cannot update that file's map here.
				// AudioCacheUpdater is started with SET_DOWNLOADED, every downloader extra
				// (AUTOPLAY included), and the target file, key and path. Its SAVED, CANCELLED or
				// ERROR reply is handled by AudioCacheUpdaterReceiver.
				if (!forCurrentFile) {
					// Received a download for a non-current file
					final String originalFile = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME");
					final String localFile = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.TO_PATH");
					if (originalFile != null && originalFile.length() > 0 && fromUri != null && fromUri.length() > 0 && localFile != null &&
						localFile.length() > 0) {
						// Need to update associated cache map with downloaded flag
						Intent updateIntent = new Intent("com.mivorio.dev516441.app746246.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME", originalFile);
						updateIntent.putExtra("com.mivorio.dev516441.app746246.extra.KEY", fromUri);
						updateIntent.putExtra("com.mivorio.dev516441.app746246.extra.PATH", localFile);
                        ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
					}
				}
            }

            // Track download progress
            if ("com.mivorio.dev516441.app746246.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the shared notification, and it uses the same id as
                // startForeground so the foreground notification is updated in place.
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev516441.app746246.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev516441.app746246.extra.TOTAL_BYTES", 0);

                    String file = "";
                    String localFile = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.TO_PATH");
                    if (localFile != null) {
                        // The content text is the last path segment, for example "/music/ep12.mp3"
                        // becomes "ep12.mp3". A backslash is tried only when there is no '/', and
                        // a path with neither separator is shown whole.
                        int folderIndex = localFile.lastIndexOf('/');
                        if (folderIndex < 0)
                            folderIndex = localFile.lastIndexOf('\\');
                        file = folderIndex >= 0 ? localFile.substring(folderIndex + 1) : localFile;
                    }

                    // The long byte counts are narrowed to int for setProgress, so counts above
                    // 2147483647 wrap.
                    Notification notification = getNotificationBuilder().setContentText(file)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.mivorio.dev516441.app746246.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Update the active download count and clear the notification & foreground when no more downloads pending
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev516441.app746246.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // Let people know this file failed
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev516441.app746246.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // Same bookkeeping as cancellation: untrack the URI, lower the count, and at
                    // zero save and leave the foreground.
                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Update the active download count and clear the notification & foreground when no more downloads pending
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	// Broadcast receiver for messages from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Finished saving a file
			if ("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Notify listeners
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev516441.app746246.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load queued file
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
				}
			}
			else {
				if ("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
					if (filename != null && filename.equals(savingFile)) {
						// Notify listeners
						broadcastCancelled(filename);
						savingFile = "";

                        if (queuedFile != null && queuedFile.length() > 0) {
                            // Load queued file
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
					}
				}
				else {
					if ("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.ERROR".equals(action)) {
						final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
						if (filename != null && filename.equals(savingFile)) {
							// Notify listeners
							broadcastError();
							savingFile = "";

                            if (queuedFile != null && queuedFile.length() > 0) {
                                // Load queued file
                                loadCache(queuedFile);
                                queuedFile = "";
                            }
						}
					}
				}
			}
		}
	}

    /**
     * Loader results. Merge loads, marked by MERGE_AND_DELETE, fold a file into the current map.
     * Plain loads for currentFile adopt the loaded map. Every other result only clears loadingFile
     * or reports an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Finished loading a file
            if ("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example: currentFile "new" and a merge of "old". The registered map for
                    // "old" takes in the entries of cacheMap and becomes cacheMap, registered
                    // under "new". The "old" file is deleted from the app's private files, flagged
                    // not-found, and unregistered. lastChangeTime then makes the next
                    // saveIfChanged write the merged map to "new".
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.MERGE_AND_DELETE", false)) {
                        boolean changes = false; // True = changes have been made
                        // A file that became current since the merge was requested is not merged
                        // into itself.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                // The loaded map may have been registered without this instance's
                                // callbacks, so they are attached before it is used as cacheMap.
                                loadedMap.deleteCallback = AudioCacheService.this.deleteCallback;
                                loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (loadedMap != cacheMap && cacheMap != null)
                                    loadedMap.mergeFrom(cacheMap);
                                // Replace current cacheMap with the merged one
                                cacheMap = loadedMap;
                                // Make sure the merged cacheMap is registered with the *original* filename,
                                // or next time the cache save is triggered it will save the merged map to a second disk file
                                // under the merged filename
                                registerCacheMap(currentFile, cacheMap);

                                final File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // Start background task to delete the merged cache file
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(oldPath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                // Get rid of the reference to the old cache map so it can be GCed
                                if (filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                changes = true;
                            }
                        }
                        if (changes) {
                            // Replaced the cacheMap with a merged copy of the loaded one, so flag
                            // *current* filename as having changed
                            lastChangeTime = System.currentTimeMillis();

                            // We've done a filename switchy-merge too, so tell
                            // the activities and fragments
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Just loaded a cache for the current file
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";

                        // We've changed the cacheMap so flag change to cache
                        lastChangeTime = System.currentTimeMillis();

                        // Tell the activities and fragments
                        broadcastLoaded(filename);

                        // Cleared last, so a loadCache for this name during the adoption above
                        // would still be skipped as a duplicate.
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else if ("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Notify listeners
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.MERGE_AND_DELETE", false)) {
                    // Don't continue trying to process this file
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    // Notify listeners
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
                // Errors from merge loads are dropped without flagging, so a later loadAndMerge
                // may request the same file again.
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    // Notify listeners
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads that finished under a non-current cache file.
     * Example: u is queued under "a" (count 1, pending {u}), "b" is selected, and DOWNLOADED skips
     * the first block because b's map does not mark u. The updater's SAVED then finds u pending,
     * so the count drops to 0, the map is saved and the foreground ends.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Finished saving a file
            if ("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false);

                    // The autoplay extras arrive here because the downloader extras were copied
                    // into the updater intent.
                    if (autoPlay) {
                        PendingIntent callback = intent.getParcelableExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay target is gone, nothing to play
                            }
                        }
                    }

                    // DOWNLOADED is rebroadcast on both paths, but only a tracked URI lowers the
                    // active count.
                    if (isPendingDownload(uri) ) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Let people know this file as downloaded
                        broadcastDownloaded(uri, path);

                        // Update the active download count and clear the notification & foreground when no more downloads pending
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Let people know this file as downloaded
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            else if ("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no UI broadcast. They only release a tracked
                // download from the count.
                final String uri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri) ) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Update the active download count and clear the notification & foreground when no more downloads pending
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
            }
            else if ("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri) ) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Update the active download count and clear the notification & foreground when no more downloads pending
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Service binder handler
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a binder wrapping this instance, so bound clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // broadcastManager is set first because the receiver registrations below and every
        // broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static directory for all maps. getExternalFilesDir can return null when shared storage
        // is unavailable.
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC);

        // Create notification channel for Android API >= 26.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The id must match the "audio_cache" used by
        // getNotificationBuilder, and low importance keeps download progress from making sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer only sets the delete callback, so the status listener is attached
        // here. An EMPTY sentinel map is replaced by a real one before anything is written to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(this.deleteCallback);
		cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance and unregistered in onDestroy. The
        // filters require CATEGORY_DEFAULT, the category the worker broadcasts are expected to
        // carry.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app746246.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting with an empty savingFile means no stale name blocks startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise an empty loadingFile, so the first loadCache is never taken for a
                // duplicate.
                loadingFile = "";
            }
        }

		if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

	}


	/**
	 * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
	 * falls back to currentFile. With ONLY_IF_CHANGED set, saving happens only if hasChanged.
	 * SET_ITEM and unknown actions do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.START")) {
			// Just starting the service
		}
		else {
			if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.SAVE_CACHE")) {
				// Save the cache
				String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
					filename = currentFile;
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.ONLY_IF_CHANGED", false) || hasChanged())
                    saveCache(filename);
			}
			else {
				if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.LOAD_CACHE")) {
					// Load specified cache
					String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");
					if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
						filename = currentFile;
                    loadCache(filename);
				}
				else {
					if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.SET_ITEM")) {
						// Item state requests are ignored
					}
					else {
						if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD")) {
							final String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                            // OVERWRITE becomes forceDownload, which skips the check for an
                            // already cached file.
                            enqueueDownload(fromUri, intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.OVERWRITE", false),
                                    intent.getBooleanExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false),
                                    intent.getParcelableExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT"));
						} 
						else {
							if (action.equals("com.mivorio.dev516441.app746246.AudioCache.action.DELETE")) {
                                final String fromUri = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FROM_URI");
                                deleteCachedFile(fromUri);
							}
						}
					}
				}
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it, so work in
		// flight is not resumed.
		return START_NOT_STICKY;
	}

    /**
     * Null-safe: false while nothing is tracked or when the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download without forcing or autoplay.
     */
    public final boolean downloadAudio(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked (no second download, no autoplay), when an
     * existing cached file is reused (READY, ALREADY_IN_CACHE, autoplay sent), or when a download
     * was started. Returns false for a null or empty URI, a null map, or caching disabled. An item
     * that is in the map but whose file is missing falls through to a fresh download.
     */
    public final boolean enqueueDownload(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

            // Ask for the download
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                if (forceDownload || !cacheMap.isInCache(fromUri)) {
                    // Needs a fresh download
                } else {
                    final String cacheFile = cacheMap.getFilePath(fromUri);
                    // Is the file downloaded?
                    if (new File(cacheFile).exists()) {
                        // Setting READY also stamps lastChangeTime through the status listener, so
                        // the map counts as changed.
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                        // Let people know this file is already cached
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Fill the download stuff
                        intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev516441.app746246.extra.TO_PATH", cacheFile);

                        // Notify listeners
                        broadcastManager.sendBroadcast(intent);
                        if (autoPlay && autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay target is gone, nothing to play
                            }
                        }
                        // And we are done
                        return true;
                    }
                }

                // Start downloading the file
				if (CacheSettings.isCacheEnabled()) {
					// QUEUED is set first so the UI sees the item before the downloader reports
					// DOWNLOADING.
					cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
					File cacheDir = new File(cacheMap.getDirectory());
					//noinspection ResultOfMethodCallIgnored
					cacheDir.mkdirs();

					// The path is created and stored in the map so that getFilePath returns it for
					// TO_PATH below and for later lookups.
					String cacheFile = cacheMap.createPath(fromUri);

					cacheMap.setPath(fromUri, cacheFile);
					final Intent intent = new Intent(this, FileDownloader.class);
					// Set the streamable URL with passed in audio URL
					intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", fromUri);
					// Set the downloaded file - note it will have audio extension but contain
					// whatever was delivered....
					intent.putExtra("com.mivorio.dev516441.app746246.extra.TO_PATH", cacheMap.getFilePath(fromUri));
					// Redirected files that we allow are audio files
					intent.putExtra("com.mivorio.dev516441.app746246.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", autoPlay);
                    // The current cache file is recorded so the receiver can later tell whether
                    // the result belongs to the file that is current at that time.
                    intent.putExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev516441.app746246.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    // The downloader intent carries OVERWRITE false whatever forceDownload was;
                    // forceDownload only decides whether the existing file is reused.
                    intent.putExtra("com.mivorio.dev516441.app746246.extra.OVERWRITE", false);
					// Podcast redirects pointing to HTML instead of audio
					final ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev516441.app746246.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                    // activeDownloads goes up once per started download. startForeground shares
                    // its notification id with the progress updates and is dropped when the count
                    // returns to zero.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Increment the active download counter
                    activeDownloads++;
                    // Move ourselves into foreground so we don't get killed
                    startForeground(R.id.audio_download_notification, notification);

                    startService(intent);
                    // Tracked after the downloader has been started, so completion, cancel and
                    // error can tell this download apart from untracked ones.
                    trackPendingDownload(fromUri);

                    return true;
                }
            }
        return false;
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING events for one URI leave a single
     * entry.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(fromUri);
    }

	/**
	 * A cancel request goes out only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
	 * broadcast then updates the state and the count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Check for downloading state
			final CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev516441.app746246.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
                // Send cancel request including audio cache filename
                intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev516441.app746246.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
			}
		}
	}

    /**
     * Returns true whenever caching is enabled and the URI is in the map, even when the path is
     * empty and nothing changes. An existing file is deleted on a background task; success clears
     * the downloaded flag, sets READY and broadcasts DELETED, while failure broadcasts ERROR. A
     * file already missing is marked not downloaded at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
        	// Only when caching is enabled
			if (CacheSettings.isCacheEnabled()) {
				if (cacheMap.isInCache(fromUri)) {
					final String filepath = cacheMap.getFilePath(fromUri);
					if (filepath != null && filepath.length() > 0) {
						// Delete the file
						final File file = new File(filepath);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                        // Tell anyone that the file was deleted
                                        broadcastDeleted(fromUri, filepath);
                                    } else {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            }).execute(filepath);
							return true;
						}
						else {
							cacheMap.setDownloaded(fromUri, false);
							// Doesn't exist here anyway, but also has been deleted
							cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
        }
        return false;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Nothing extra when the task is removed; downloads and saves carry on under their own
		// services.
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		// No cache trimming on low memory; the maps stay as they are.
		super.onLowMemory();
	}

	/**
	 * Receivers go first, so replies to the save started below reach no one in this instance.
	 * Afterwards the callbacks are detached because the map may stay in the static registry; the
	 * next setCurrentFile or merge reattaches listeners. With cacheMap null, the public accessors
	 * below return their defaults.
	 */
	@Override
	public void onDestroy() {
        // Unregister our intent receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache IF changed
        saveIfChanged();

        // Empty everything
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
		cacheMap = null;

		super.onDestroy();
	}

    /**
     * Null-safe after onDestroy; a state change stamps lastChangeTime through the listener.
     */
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    /**
     * Null-safe pass-through to the map's progress for the key.
     */
    public final void setProgress(String key, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(key, percent);

    }

    /** Returns resource item */
	public final CacheItem getCacheItem(String key) {
		// After onDestroy an empty item is returned instead of null.
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

    /** Returns true if the specified URI has been downloaded */
    public final boolean isDownloaded(String uri) {
        // False once the map is gone.
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

	/** Returns true if the resource is available on the local device */
	public final boolean isInCache(String key) {
        // False once the map is gone, like isDownloaded.
        return cacheMap != null ? cacheMap.isInCache(key) : false;
	}

    /** Returns local file path if the resource it is available on the local device */
    public final String getFilePath(String key) {
        // An empty string, not null, once the map is gone.
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /** Updates the downloaded flag of the specified URI */
    public final void setDownloaded(String fromUri, boolean downloaded) {

		// Update state on download result
		if (cacheMap != null) {
			// Only sets the flag on the current map; no broadcast is sent from here.
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	/**
	 * Sent when the downloader reports that a download has started. TO_PATH is whatever the
	 * downloader reported and may be null.
	 */
	private void broadcastDownloading(String fromUri, String localFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // NOTE: If the new state is not a "completed download state" there
        // will be no local path set, as the callback is for an active download
		intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev516441.app746246.extra.TO_PATH", localFile);

		// Notify listeners of the change of state
		broadcastManager.sendBroadcast(intent);
	}
}
