/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers such as isLoading can read the latest
 * state from any context without binding to the service. A load reads a playlist file, rejects it
 * as stale when a positive age limit is exceeded, and on success stores it in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus string-array
 * resources and can go on to save it. Cancel intents are acted on in onStartCommand on the main
 * thread, so they can reach a loader or expander while the worker thread is still busy.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio211396_PlaylistManager extends IntentService {
	/**
	 * Shared root of every action and broadcast name below; getActionPrefix hands it to callers.
	 */
	private static final String PREFIX = "com.mivorio.dev516441.app746246.Radio211396.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it is shared with callers and outlives a service instance. It is written after a
	 * successful load or expand, and it is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file whose PREF_STATUS entry holds the status enum's name, mirroring
	 * the status field.
	 */
	private static final String PREFS = "com.mivorio.dev516441.app746246.Radio211396.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only onStartCommand writes this, so once set it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio211396_PlaylistManager() {
		super("Radio211396_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist. An intent without the extra
	 * would instead get the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio211396_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale timestamp, missing file or IO error, each with its
	 * own status; only a successful read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// The time is taken before loading, so the time spent loading is not counted in
				// the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					setStatus(newStatus);
					return null;
				}
				long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
				// Example: with the 24-hour default of 86,400,000 ms and a timestamp 90,000,000 ms
				// old, the age exceeds the limit and the result is STALE. A negative age, from a
				// timestamp in the future, is also STALE.
				if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; any other IOException leaves
				// ERROR_LOADING in place.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success
	 * broadcasts PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field lets onDestroy see it; onDestroy leaves it alone while
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first and commit writes synchronously, so a getStatus call made right after
	 * returns the new value. broadcastError reads the field, so it must follow setStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
	 * into the enum.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader that is still busy (unless we are saving) and any
		// expander that is still running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by writing its state directly; the expander has a cancel
			// method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *               {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24 hours, which is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns. A cancel that arrived during the
				// load marks the loader, and an earlier cancel leaves the cancelled flag set.
				if (cancelled ||
						playlistLoader != null && playlistLoader.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only when a load succeeds.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
				} else {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status names the reason, such as STALE or NOT_FOUND, so receivers can
					// tell why nothing was loaded.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist the last successful load or expand left.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept here because the playlist variable may be set to null below and
				// the error broadcasts still need it.
				String playlistId = playlist.id;
				// Missing resource id extras default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still honours the extra, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist == null) {
					playlist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						playlist = null;
					} else {
						// The builder gets the current id and name, then the description, album,
						// artist and artwork are copied over, and the tracks come from the four
						// resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander == null) {
							playlist = null;
						} else {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionArray = res.getStringArray(descriptionsResId);
							String[] trackTypeArray = res.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.album = playlist.album;
							playlistExpander.artist = playlist.artist;
							playlistExpander.artworkUrl = playlist.artworkUrl;
							playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionArray, trackTypeArray).build();
						}
					}
				}
				// Checked after building, since onStartCommand may cancel the expander while
				// addTracks or build is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.notifyPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
					// The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist, so it writes the result of the last load or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent. A cancel sets the flag, cancels
		// any loader or expander, and stops the service. The cancel intent is still passed to
		// super and later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever is still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
