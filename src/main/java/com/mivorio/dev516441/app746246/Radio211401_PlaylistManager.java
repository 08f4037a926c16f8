package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling requests to load, expand or save a
 * {@link Playlist} in an asynchronous worker thread.
 * Requests are sent by invoking Context.startService with a
 * configured Intent instance.
 * <p/>
 * Note: other than via service requests, this may be called by the UI thread
 * using one of the static helper methods.
 */
public class Radio211401_PlaylistManager extends IntentService {

    // These actions are used in service requests via startService
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // These actions are used in local broadcasts that are sent when an action completes
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Names of extras added to intents or broadcasts
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Keys used in SharedPreferences for persisting status info
    public static final String SP_KEY_STATUS = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    // Current playlist that is being managed by this service
    private static Playlist currentPlaylist;

    public Radio211401_PlaylistManager() {
        super("Radio211401_PlaylistManager");
    }

    /**
     * Helper method for creating a properly configured intent for loading the playlist.
     *
     * @param context  Context to use when creating the intent for loading the playlist.
     * @param filename The filename to load the playlist from
     * @return Intent that can be used to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio211401_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from a file on disk. Ideally runs on a background thread
     * via an IntentService. Status is saved to preferences.
     *
     * @param filename Filename of the playlist file to load.
     * @param maxAge   Maximum age in milliseconds for the playlist file. If set to
     *                 a positive number then will not load files outside this range.
     *                 Set to 0 to ignore ages.
     * @return Playlist if it was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = -1;
                    long downloadTime = loader.timestamp;
                    // Check the age of the playlist
                    if (maxAge > 0) {
                        age = now - downloadTime;
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // Playlist was obtained. Read it.
                    playlist = loader.readPlaylist(Radio211401_PlaylistManager.this);

                    // Success
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
        return "com.mivorio.dev516441.app746246.Radio211401.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Save the playlist to a file on disk. Ideally runs on a background thread
     * via an IntentService.
     *
     * @param playlist Playlist to save
     * @param filename Filename of the playlist file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Internal method for persisting the status in SharedPreferences.
     *
     * @param newStatus Status to save
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev516441.app746246.Radio211401.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_KEY_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Convenience method for broadcasting an error status (includes the status in the broadcast intent)
     *
     * @param filename   Name of the file that the error occurred on
     * @param playlistId Id of the playlist that it applied to
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @param context Context to use when reading the preferences file
     * @return True if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Returns the most recent playlist that was either loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context Context to use when reading the preferences file
     * @return True if playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context to use when reading the preferences file
     * @return True if playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the status persisted to SharedPreferences.
     *
     * @param context Context to use when reading the preferences file
     * @return Status stored in SharedPreferences.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev516441.app746246.Radio211401.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            String savedStatus = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(savedStatus);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load the playlist and broadcast result
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            final long PLAYLIST_AGE_TIMEOUT_MILLISECONDS = 1000 * 60 * 60 * 24; // 24 hours
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_AGE_TIMEOUT_MILLISECONDS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(playlistFilename, maxAge);
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the playlist and broadcast result
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // There is no current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // Read the track arrays from resources
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.description = playlist.description;
                        expander.artworkUrl = playlist.artworkUrl;
                        expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Notify listeners the playlist was expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Save playlist if option was selected
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // There was a failure in one of the expanding sub-routines
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the playlist and broadcast result
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any running work right away instead of waiting in the queue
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
