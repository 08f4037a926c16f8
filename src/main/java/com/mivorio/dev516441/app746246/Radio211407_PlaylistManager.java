/*
 * An IntentService that, on its worker thread, loads a cached playlist file, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist to a file. Outcomes
 * go out as local broadcasts for loaded, not loaded, expanded, saved and error. Each step also
 * writes a PlaylistStatus into shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can ask about progress from any ContextWrapper. The current playlist lives
 * in one static field: a successful load or expand replaces it, and expand and save read it.
 * Cancel requests arrive through onStartCommand on the main thread, which sets volatile fields
 * that the worker checks after each long step.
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

public class Radio211407_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app746246.Radio211407.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev516441.app746246.Radio211407.PlaylistManager";
    /**
     * Extra keys use their own prefix, separate from the action prefix above.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app746246.PlaylistManager.extra.";

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL does its work in onStartCommand and does
     * nothing once it reaches the handler.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent back through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The four *_RES_ID extras name string-array resources that ACTION_EXPAND reads; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name of the current status.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Used only when a load intent has no max-age extra; intents from createLoadIntent always
     * carry 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance; set by a successful load or expand and by
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * the shown code never clears it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; onDestroy and broadcastError read it, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load or save, and read from the main thread so a cancel
     * request can reach the loader in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path finds it
     * ready.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio211407_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio211407_PlaylistManager");
    }

    /**
     * Creates an intent that will load the specified playlist file without an age limit.
     *
     * @param context A context
     * @param filename A filename for a playlist to load.
     *
     * @return An Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio211407_PlaylistManager.ACTION_LOAD, null, context, Radio211407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check in loadPlaylist; without this extra the handler
        // would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename The local filename of the cached version of the playlist
     * @param maxAgeMillis The maximum allowed age of the loaded playlist in milliseconds;
     * if the file is older it is ignored. A value of 0 or less disables the check.
     *
     * @return The loaded playlist or null in case of an error or a stale file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // Taken before reading, so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                //stop if reading was cancelled or failed
                if(playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    // When the loader reports cancellation, the caller later replaces this status
                    // with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                // under a one-day limit of 86,400,000, so it passes; a timestamp later than now
                // gives a negative age, which also counts as stale.
                long fileAge = now - playlistLoader.timestamp;
                if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Read only after both checks pass; the status becomes FRESH and AudioService is
                // told before the caller sends any broadcast.
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on every failure path; the status set above tells the caller why.
        return playlist;
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class starts with this prefix.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Sets the playlist that a later ACTION_SAVE writes and that ACTION_EXPAND builds on.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, then broadcasts PLAYLIST_SAVED
     * with the filename; a null playlist, a null or empty filename, or an IOException instead
     * sends ACTION_ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the loader starts, so onDestroy sees SAVING and leaves this write
        // uncancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and persists the enum name; commit writes synchronously on the
     * worker thread, so the value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for the broadcast, so callers set the status first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string matches no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null)
        {
            if(preferences.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once per service instance; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If the service is destroyed before processing has finished stop loading or expanding.
     */
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so a write in progress is not cut off; the
        // expander is cancelled whenever it is pending or running.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on a single worker thread, one queued intent at a time, so only
        // one load, expand or save runs per instance.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                Playlist playlist;
                // Set before the filename is checked, so isLoading reports true from the very
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                    playlist = loadPlaylist(filename, maxAgeInMilliSeconds);

                //was the loading cancelled
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Reached when the cancel flag, the loader or an expander left from an earlier
                    // expand reports cancellation; this replaces whatever status loadPlaylist set.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //did the playlist load correctly?
                if(playlist != null)
                {
                    //broadcast if it was loaded successfully
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status extra tells receivers why there is no playlist, for example
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot that shadows the static field, so this branch keeps working on
                // one playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Radio211407_PlaylistManager.currentPlaylist;

                //verify that there is a playlist to expand
                if(currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename other than the empty string; a null
                // filename still passes this test and savePlaylist rejects it with ERROR_SAVING.
                boolean saveNewPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //is the expanding cancelled?
                if(cancelled)
                {
                    // A cancel that arrived before building starts skips resource loading
                    // altogether.
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // Stored in the field so onStartCommand can cancel it during addTracks or
                        // build; it starts from the current id and name, and the lines below copy
                        // the remaining metadata.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if(playlistExpander != null)
                        {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
                            expandedPlaylist = playlistExpander
                                    .addTracks(tracks, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;
                }

                //was it cancelled
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    // A cancellation seen on the builder wins over any playlist that build
                    // returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(expandedPlaylist != null)
                {
                    //broadcast success
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and before the
                    // broadcast is sent.
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio211407_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    //save it if required
                    if(saveNewPlaylist)
                    {
                        // The save runs within this same handler call, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else
                {
                    //broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist; if no playlist is set or the filename extra
                // is missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                //cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel running processes if requested. To cancel any running activity
     * send this {@link Radio211407_PlaylistManager} an Intent with the action {@link #ACTION_CANCEL}
     * to stop a running load or expand action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread while onHandleIntent may be busy on the worker, so it
            // signals only through the volatile fields.
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Asks the service to stop; onDestroy then cancels any expander still pending or
            // running.
            stopSelf();
        }
        // The superclass call still queues this intent, so the cancel intent also reaches
        // onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
