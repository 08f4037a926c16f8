/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, choosing the work by intent action. Loading reads a file through Playlist.PlaylistLoader
 * and can reject it as stale. Expanding rebuilds the current playlist with tracks from
 * string-array resources and can save the result afterward. Saving writes the current playlist
 * back to a file. Each outcome goes out as a local broadcast, and the playlist in use sits in a
 * static field shared with other callers. Every status change is also written to private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211397_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name below is built on this prefix. getActionPrefix exposes it so
	 * receivers can match those names.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
	private static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
		
	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand, and both expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the status last written by setStatus. broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent in onStartCommand.
	 */
	private volatile boolean cancelled;
	

	public Radio211397_PlaylistManager() {
		super("Radio211397_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is. An intent without this extra gets a one-day limit in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio211397_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with a one-day limit of 86,400,000 ms and a file stamped two days
				// before now, age is 172,800,000, which exceeds the limit, so the status becomes
				// STALE and the result is null. A timestamp later than now gives a negative age
				// and is also stale. A limit of zero or less skips the check.
				long age = now - loader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only when a playlist was actually read as fresh.
				AudioService.notifyPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or if writing throws, it ends
	 * in ERROR_SAVING with an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// While this save runs the status is SAVING, so onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Uses commit, which writes synchronously, so the stored status is on disk before the worker
	 * goes on and the static readers in other contexts see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String prefsName =
			"com.mivorio.dev516441.app746246.Radio211397.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Reads the same preferences file that setStatus writes, returning UNKNOWN when no entry is
	 * stored. The stored string always comes from a status name, which valueOf maps back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName =
			"com.mivorio.dev516441.app746246.Radio211397.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(
			prefsName, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast. onHandleIntent runs only after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// When the service is torn down, a running save is not cancelled, but a pending or running
		// load is marked cancelled. An expansion is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status goes to LOADING before the filename is checked, so a null or empty
				// name ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of three sources (the service flag, the loader or the
					// expander) makes the result CANCELLED_LOADING, even if the playlist was read.
					if ((!cancelled) && !((loader != null) && loader.isCancelled())
						&& !((expander != null) && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent br = new Intent();
								br.setAction(ACTION_PLAYLIST_LOADED);
								br.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared current playlist changes only here and after an
								// expand.
								currentPlaylist = playlist;
								br.putExtra(EXTRA_FILENAME, filename);
								br.putExtra(EXTRA_PLAYLIST_ID, playlist
									.id);
								localBroadcastManager.sendBroadcast(br);
							}
						} else {
							Intent br = new Intent();
							br.setAction(ACTION_PLAYLIST_NOT_LOADED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							br.putExtra(EXTRA_STATUS, status.name());
							br.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(br);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on the current playlist, so a load must have succeeded first. Without one,
				// the result is ERROR_EXPANDING with no id in the error broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// Resource ids default to 0 when absent. Callers must pass all four array ids,
					// since getStringArray is called with each one.
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// A null filename still passes the empty-string test. If the flag is set,
					// savePlaylist then runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// This flag is checked once, before building. A cancel that arrives during the
					// build is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						playlist = null;
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(original.id,
								original.name);
							if (expander != null) {
								String[] mediaFiles = res.getStringArray(
									filesResId);
								String[] mediaTitles = res.getStringArray(
									titlesResId);
								String[] mediaDescriptions = res
									.getStringArray(descriptionsResId);
								String[] mediaTrackTypes =
									res.getStringArray(trackTypesResId);
								// The builder gets id and name from its constructor, and these
								// lines copy the rest of the original's metadata.
								expander.description = original.description;
								expander.album = original.album;
								expander.artist = original.artist;
								expander.artworkUrl = original.artworkUrl;
								playlist = expander.addTracks(mediaFiles,
									mediaTitles, mediaDescriptions,
									mediaTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel takes precedence over a built playlist, so a cancelled expansion
					// never replaces currentPlaylist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent br = new Intent();
							br.setAction(ACTION_PLAYLIST_EXPANDED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							br.putExtra(EXTRA_PLAYLIST_ID, playlist
								.id);
							localBroadcastManager.sendBroadcast(br);
						}
						// Saving runs in the same worker call after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With a null or empty filename, or no current playlist, savePlaylist moves this
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
					EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent waits in the queue behind the current job, so a cancel here reaches a
		// load or expand that is already running. The intent is still passed to super, so it is
		// queued and then ignored by onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
