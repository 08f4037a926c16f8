/*
 * Records that an audio item has been downloaded in an audio cache map file, using a background
 * worker, and reports the result through local broadcasts. A SET_DOWNLOADED request names the map
 * file, the item key and the item's path. onHandleIntent loads a new map from that file, marks the
 * key downloaded with its path, and saves the map back under the same name. Both the load and the
 * save run under a cancel flag kept in cacheTask, so a CANCEL handled by onStartCommand on the
 * main thread can stop either one. Each request ends with a SAVED, CANCELLED or ERROR broadcast,
 * and the foreground notification is dropped.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheSaver, so both services share one quiet
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancel flag of the current load or save. The worker thread writes it, and onStartCommand and
     * onDestroy read it on the main thread.
     */
    private Cancelable cacheTask;

    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras bundle so receivers can tell which request was cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the extras of the whole request intent into the ERROR broadcast.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Registers the same low-importance channel as AudioCacheSaver; creating an existing channel
     * id again leaves it in place.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public void onDestroy() {
        // Cancels a load or save still running when the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // Every early exit breaks out of this labelled block, so the foreground cleanup after it
        // runs on each path.
        handle:
        {
            if (intent == null)
                break handle;

            String action = intent.getAction();

            // SET_DOWNLOADED needs three non-empty extras: the map file name, the item key and the
            // item path. If any of them is null or empty, ERROR is broadcast and nothing is
            // loaded.
            if ("com.mivorio.dev516441.app746246.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String newAudioFileName = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.AUDIO_CACHE_FILENAME");
                if ((newAudioFileName == null) || (newAudioFileName.length() <= 0)) {
                    sendErrorBroadcast(intent);
                    break handle;
                }

                String audioFileCacheKey = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.KEY");
                if ((audioFileCacheKey == null) || (audioFileCacheKey.length() <= 0)) {
                    sendErrorBroadcast(intent);
                    break handle;
                }

                String audioFileCachePath = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.PATH");
                if ((audioFileCachePath == null) || (audioFileCachePath.length() <= 0)) {
                    sendErrorBroadcast(intent);
                    break handle;
                }

                // The map is read fresh from the named file instead of being taken from
                // AudioCacheService.
                AudioCacheMap cache = new AudioCacheMap();

                Cancelable task = cacheTask = new CancelFlag();

                try {
                    // When the load is cancelled, CANCELLED is broadcast and nothing is changed or
                    // saved.
                    cache.load(this, newAudioFileName, task);
                    if (task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        cacheTask = null;
                        break handle;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    cacheTask = null;
                    break handle;
                }

                // Record the downloaded file in the cache map
                cache.setPath(audioFileCacheKey, audioFileCachePath);
                // The key is marked downloaded both by flag and by state. Example: key K with path
                // P ends with path P, downloaded true and state DOWNLOADED.
                cache.setDownloaded(audioFileCacheKey, true);
                cache.setState(audioFileCacheKey, CacheItem.CacheState.DOWNLOADED);

                if ((newAudioFileName != null) && (newAudioFileName.length() > 0)) {
                    // A fresh flag for the save phase, so a CANCEL that arrives during the save
                    // can stop it.
                    task = this.cacheTask = new CancelFlag();
                    try {
                        cache.save(this, newAudioFileName, task);

                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handle;
                        }

                        this.cacheTask = null;

                        // SAVED carries the request's extras so receivers can match it to the key
                        // they asked about.
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheUpdater.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            savedIntent.putExtras(intent.getExtras());
                        broadcastManager.sendBroadcast(savedIntent);
                        break handle;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after save throws IOException; the failure is reported as ERROR.
                sendErrorBroadcast(intent);
            } else if ("com.mivorio.dev516441.app746246.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Drops the saving notification after each request, including the early exits from the
        // labelled block.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Unlike AudioCacheSaver, super is called for CANCEL too. That intent is therefore queued and
     * reaches onHandleIntent after any request already being handled.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = getApplicationContext();

                String title = getString(R.string.audio_notification_saving);

                Notification notification = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;

                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.mivorio.dev516441.app746246.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        // Flips the flag of the load or save running on the worker thread, which
                        // then broadcasts CANCELLED.
                        cacheTask.cancel();
                    }

                    stopForeground(true);
                    foreground = false;

                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
