/*
 * Runs on a background worker thread and handles queued intents one at a time. Each intent either
 * loads a saved playlist from a file, expands the current playlist into full tracks from
 * string-array resources, or saves that playlist to a file. Every step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static helpers can report progress
 * from any context. Results go out as local broadcasts. A successful load or expand stores its
 * result in the static loadedPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a load or
 * setLoadedPlaylist must come first. Cancellation arrives on the main thread and flags the running
 * loader or builder.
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

public class Radio211402_PlaylistManager extends IntentService {
    /**
     * Used for both loading and saving, and replaced on each call. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the builder for the current expansion so that a cancel request on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this to true. A new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance. Callers share it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public static final String ACTION_PREFIX = "com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746246.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PREFS_NAME = "com.mivorio.dev516441.app746246.Radio211402.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The maximum age used by ACTION_LOAD when the intent carries no max-age extra.
     */
    private static final long MAX_CACHE_TIME = DateUtils.DAY_IN_MILLIS;

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Resource ids of four string arrays that addTracks receives together. Each defaults to 0 when
     * absent, so the caller must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * When absent this defaults to false, and the expansion is then not followed by a save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Radio211402_PlaylistManager() {
        super("Radio211402_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio211402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means doesn't matter how old the file is
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress can finish.
        // Otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a cancel take effect
        // while earlier work is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued. onHandleIntent matches none of its branches for
        // ACTION_CANCEL, so it then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to MAX_CACHE_TIME.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_TIME);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    boolean ok = true;

                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags replaces the load result with an error broadcast carrying
                    // CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        ok = false;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    if (ok) {
                        // Sends PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when loadPlaylist returned
                        // null (stale, not found or failed).
                        broadcastLoadResult(filename, playlist);
                    }
                }
                else {
                    playlist = null;
                    // Reached for a null or empty filename. No loader is created in this case.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist that an earlier load or setLoadedPlaylist
                // stored.
                Playlist source = loadedPlaylist;

                // Should have already been loaded
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String id = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean ok = true;
                    // A null filename passes this test. savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    Resources res;
                    // Returning here skips building entirely and bypasses the final status branch
                    // below.
                    if (cancelled) {
                        ok = false;
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if ((source != null) && (res = getResources()) != null) {
                        // The builder gets the source id and name, then the album, description,
                        // artist and artwork are copied across before tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (playlistExpander != null) {
                            ok = true;
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.album = source.album;
                            playlistExpander.description = source.description;
                            playlistExpander.artist = source.artist;
                            playlistExpander.artworkUrl = source.artworkUrl;
                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // A cancel that arrives on the main thread during the build makes the built
                    // playlist be discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        ok = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (ok && (playlist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the playlist before the broadcast goes out.
                        AudioService.notifyPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later ACTION_SAVE writes the
                            // expanded version, not the loaded one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist currently holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * ok becomes true only when save returns without an IOException. A null playlist, an empty or
     * null filename, or an IOException each end in ERROR_SAVING and an error broadcast. The new
     * loader is stored in the field so onDestroy and cancel handling can see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    ok = true;

                    if (ok) {
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current time is read before the load. The file's age is now minus the loader's
     * timestamp. For example, with a one-day max of 86,400,000 ms, a file written three hours
     * earlier has age 10,800,000 and is FRESH. One written two days earlier is STALE and returns
     * null. A negative age is also treated as stale unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader also lands in ERROR_LOADING here. The caller then overwrites
                // that status with CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;

                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = playlistLoader.readPlaylist(this);
                        // Status becomes FRESH before AudioService is notified. The static
                        // playlist is set later by broadcastLoadResult.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException. Its position lets a missing file be reported as
                // NOT_FOUND.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                playlist = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field is updated first, then commit writes synchronously. A getStatus call from another
     * component right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoadResult(String filename, Playlist playlist) {
        Intent intent = new Intent();
        // The NOT_LOADED broadcast carries the status name, so receivers can tell STALE from
        // NOT_FOUND or ERROR_LOADING.
        intent.setAction(playlist != null ? PLAYLIST_LOADED : PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // The static playlist is replaced only on success. A failed load keeps the previous
            // one.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        else {
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, which stays in preferences after the service stops. It is true
     * while loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // This is also true while the status is EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it converts the stored enum
     * name back with valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * All broadcast action names are built from this prefix, so callers can append the broadcast
     * suffixes to it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE use, without running a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
