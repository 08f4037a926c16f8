/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome to the app through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components without a service
 * instance. The static currentPlaylist links the actions: a successful load or expand replaces it,
 * while expand and save read it, so a playlist must be loaded or set before those two can succeed.
 * A cancel request is intercepted on the main thread and flags the loader or expander the worker
 * is using.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211404_PlaylistManager extends IntentService {
	/**
	 * Action names share ACTION_PREFIX, which getActionPrefix exposes, and broadcast names extend
	 * the same prefix.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev516441.app746246.Radio211404.PlaylistManager.";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
	 * must build them from these constants.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev516441.app746246.PlaylistManager.";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * SharedPreferences file whose single STATUS_KEY entry holds the name of the last
	 * PlaylistStatus written.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev516441.app746246.Radio211404.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance; load and expand write it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
	 * defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio211404_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Do not check for stale playlists
		return intent;
	}

    public Radio211404_PlaylistManager() {
        super("Radio211404_PlaylistManager");
    }

    /**
     * Returns null, leaving the failure reason in status, when the load is cancelled or fails, the
     * playlist is stale, the file is missing or reading throws. Example: with a one-day limit of
     * 86,400,000 ms, a playlist stamped 25 hours before loadTime has an age of 90,000,000 ms and
     * becomes STALE; a timestamp later than loadTime gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	PlaylistStatus errorStatus;
    		try {
				// Captured before the load starts, so the time the load itself takes does not add
				// to the computed age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else if (maxAgeMillis > 0L) { // 0 => do not check playlist age
					final long age = loadTime - loader.timestamp;
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}                    						
				}
				// The playlist is read only after the cancel, failure and age checks have passed,
				// and then AudioService is told about it.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(playlist);
        	} catch (FileNotFoundException e) {
        		errorStatus = PlaylistStatus.NOT_FOUND;
    			setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
    			setStatus(errorStatus);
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
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise status stays SAVING while writing, which keeps onDestroy from cancelling this
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
            	try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				final Intent msgIntent = new Intent();
    				msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				msgIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(msgIntent);
    			} catch (IOException e) {
    				e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
    			}
        	}
		}
    }

    // The status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
    	// The field is set before the preference write because broadcastError and the not-loaded
    	// broadcast read the field. commit writes synchronously, which blocks only the worker
    	// thread here.
    	this.status = status;
    	final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		final SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }
	
	/**
	 * The broadcast carries the current status name, and the filename and playlist id only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	/**
	 * EXPANDING counts as both loading and saving, so a caller polling either check still sees an
	 * expand in progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns UNKNOWN when no status has ever been persisted.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			final String statusStr = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
    	}
    	return status;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any intent reaches onHandleIntent, so every broadcast path has a
		// manager to send through.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless a save is under way; a
		// busy expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the intent has no max-age extra.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	PlaylistStatus errorStatus = null;
        		if (filename == null || "".equals(filename)) {
        			errorStatus = PlaylistStatus.ERROR_LOADING;
        		} else {
        			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        			// The check covers the cancel flag, the loader, and any expander left from an
        			// earlier intent. Any of them reports CANCELLED_LOADING instead of the load
        			// result.
        			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    					return;
        			}
        			// A null result is sent with the status loadPlaylist left behind, such as
        			// STALE, NOT_FOUND or ERROR_LOADING.
        			if (playlist == null) {
            			final Intent msgIntent = new Intent();
            			msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			msgIntent.putExtra(EXTRA_STATUS, status.name());
            			msgIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(msgIntent);
        				return;
            		}

        			if (playlist != null) {
        				final Intent msgIntent = new Intent();
        				msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The shared playlist is replaced before the broadcast, so receivers that
        				// call getCurrentPlaylist get the new one.
        				currentPlaylist = playlist;
        				msgIntent.putExtra(EXTRA_FILENAME, filename);
        				msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(msgIntent);
        			}
        			return;
        		}
        		// Reached only when the filename is null or empty.
        		setStatus(errorStatus);
        		broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
            	// Builds a new playlist from the current playlist's id, name and metadata plus
            	// tracks taken from four string-array resources whose ids arrive as extras. A
            	// missing extra defaults to 0.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	Playlist expanded = null;
            	String currentPlaylistId = null;
            	if (playlist != null) {
            		currentPlaylistId = playlist.id;
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns off saving here; a null filename still reaches
                	// savePlaylist, which reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
                	} else if (playlist != null) {
                		final Resources resources = getResources();
                		if (resources != null) {
                    		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                			if (expander != null) {
                				final String [] descriptions = resources.getStringArray(descriptionsResId);
                				final String [] files = resources.getStringArray(filesResId);
                				final String [] titles = resources.getStringArray(titlesResId);
                				final String [] trackTypes = resources.getStringArray(trackTypesResId);
                				expander.description = playlist.description;
                				expander.album = playlist.album;
                				expander.artist = playlist.artist;
                				expander.artworkUrl = playlist.artworkUrl;
                        		expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	// If the expander was cancelled during the build, no result is published and
                	// CANCELLED_EXPANDING is reported.
                	if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylistId);
        				return;
                	}
                	// On success, status moves to EXPANDED and AudioService is notified before the
                	// broadcast. The optional save then runs on the same thread, so status goes on
                	// to SAVED or ERROR_SAVING.
                	if (expanded != null) {
                		setStatus(PlaylistStatus.EXPANDED);
             			AudioService.notifyPlaylistExpanded(expanded);
            			playlist = expanded;
                		if (playlist != null) {
                			final Intent msgIntent = new Intent();
                			msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
                			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(msgIntent);
                		}
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, filename);
                		}
                		return;
            		}
            		// Reached when resources were unavailable or the build produced no playlist.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, currentPlaylistId);
            		return;
                }
            	// Reached only when there is no current playlist, so the error broadcast carries
            	// no id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, currentPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the shared playlist under the filename extra; with no playlist loaded,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
	
	// Cancel is handled here, before queuing, so it can stop the work in progress.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel flag is never reset, so later loads and expands handled by this instance also
		// report cancellation. The intent is still passed to super and queued, but onHandleIntent
		// matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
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
