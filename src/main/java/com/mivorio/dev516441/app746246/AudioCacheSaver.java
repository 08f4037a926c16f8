/*
 * Saves one audio cache map to a file on a background worker and reports the outcome through local
 * broadcasts. A start request names the file in the FILENAME extra. onStartCommand runs on the
 * main thread: on API 26+ it puts the service in the foreground, and it handles CANCEL by setting
 * the running task's flag. Other requests are queued and handled one at a time in onHandleIntent,
 * which saves the map that AudioCacheService returns for that name. It then broadcasts SAVED,
 * CANCELLED or ERROR, carrying the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * Same channel id and notification id as AudioCacheUpdater, so both services post into one
	 * channel and reuse one notification slot.
	 */
	private static String channelId = "audio_cache";

	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancel flag of the save in progress. The worker thread writes it in onHandleIntent, and
	 * onStartCommand and onDestroy read it on the main thread, which is how a cancel reaches a
	 * running save.
	 */
	private Cancelable cacheTask;

	/**
	 * Set when startForeground was called, so the stopForeground calls in onDestroy and
	 * onHandleIntent only run after the service entered the foreground.
	 */
	private boolean foreground;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance with no lights, vibration, badge or lock-screen display keeps the
			// saving notification quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Stops a save still running when the service is torn down, so the worker does not keep
		// writing.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.FILENAME");

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

		// Needs both a known cache map and a non-empty file name; otherwise no save is tried and
		// ERROR is broadcast.
		if (cacheMap != null && fileName != null && fileName.length() > 0) {
			// A new flag for each request. Storing it in cacheTask lets a CANCEL start command or
			// onDestroy flip it while save runs on this worker thread.
			final Cancelable task = cacheTask = new CancelFlag();

			try {
				cacheMap.save(this, fileName, task);

				// save can return normally after being cancelled, so the flag, not an exception,
				// decides between CANCELLED and SAVED.
				if (task.isCancelled()) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// Copying the request's extras, FILENAME included, lets receivers match
						// the result to the request.
						broadcastIntent.putExtras(intent.getExtras());
					}

					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}

					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} catch (IOException e) {
				e.printStackTrace();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.ERROR");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev516441.app746246.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent);
			}

			broadcastManager.sendBroadcast(broadcastIntent);
		}

		// Drops the saving notification after each request, whatever its outcome.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

				// On API 26+ each non-null start shows the saving notification before the request
				// is queued.
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();

			if (action != null) {
				if (action.equals("com.mivorio.dev516441.app746246.AudioCacheSaver.action.CANCEL")) {
					if (cacheTask != null) {
						cacheTask.cancel();
					}

					// Returning without calling super keeps CANCEL out of the work queue. stopSelf
					// ends the service, and onDestroy then cancels and clears cacheTask.
					stopForeground(true);
					foreground = false;

					stopSelf();
					return START_NOT_STICKY;
				}
			}
		}

		// IntentService queues the intent here and hands it to onHandleIntent on its worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
