/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through in-process local broadcasts. LOAD reads a stored playlist and turns it down if it is
 * older than a maximum age. EXPAND rebuilds the current playlist from four string-array resources
 * and may then save it, and SAVE writes the current playlist to a named file. The working playlist
 * sits in a static field shared by all instances, and each step records its status both in a
 * volatile field and in private shared preferences, which the static query helpers read. CANCEL is
 * acted on as soon as it arrives by flagging the active loader or builder, and the worker thread
 * checks those flags after each step.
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

public class Radio211406_PlaylistManager extends IntentService {

    /**
     * Read by broadcastError for the STATUS extra, so updateStatus has to run before any error
     * broadcast. It is volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
     * clears it, so once it is set, every later LOAD or EXPAND handled by the same instance takes
     * its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it only
     * on success, and setCurrentPlaylist can seed it before an EXPAND or SAVE is queued.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader ran last, for loading or for saving. It stays reachable so that
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Local broadcasts stay inside this process. The manager is obtained in onCreate, so no
     * broadcast can be sent before that runs.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio211406_PlaylistManager() {
        super("Radio211406_PlaylistManager");
    }

    /**
     * Matches the action and broadcast names below, which all start with this string. The extra
     * keys use a different prefix without the Radio211406 part, so this value cannot be used to
     * build them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.LOAD", null,
                context, Radio211406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old its stored timestamp is.
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while saving so that an unfinished save is not marked cancelled.
        // A load, or a store used by another status, is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued here. onHandleIntent then reaches its empty CANCEL
        // branch and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
                // With no extra, the default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading, so a playlist that finished loading
                    // is dropped and currentPlaylist keeps its old value. By then loadPlaylist may
                    // already have notified AudioService.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());
                        statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        if (playlist != null) {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", fileName);
                            statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured before the build, so every error broadcast below can name
                    // the playlist even when no expanded playlist results.
                    final String playlistID = playlist.id;
                    int resFiles = 0;
                    int resTitles = 0;
                    int resDescriptions = 0;
                    int resTypes = 0;
                    // Each resource id defaults to 0 when its extra is missing, and 0 is not a
                    // valid resource id. Callers should supply all four.
                    resFiles = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID", resFiles);
                    resTitles = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID", resTitles);
                    resDescriptions = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resDescriptions);
                    resTypes = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID", resTypes);
                    final String fileName = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is honoured only when the filename is not empty. A
                    // missing (null) filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // This checks for a cancel that arrived before the build starts. The builder's
                    // own flag is checked after the build.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(resFiles);
                                final String[] titles = resources.getStringArray(resTitles);
                                final String[] descriptions = resources.getStringArray(resDescriptions);
                                final String[] trackTypes = resources.getStringArray(resTypes);
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.artworkUrl = playlist.artworkUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.album = playlist.album;
                                // The four arrays go to addTracks side by side, together with the
                                // artist, artwork, description and album copied from the current
                                // playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. After that currentPlaylist is replaced
                            // and receivers get the expanded id.
                            AudioService.notifyPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                            if (saveAfterExpanding) {
                                // This runs in the same worker call, so the status then moves on
                                // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at the moment the intent is handled. A null
                // playlist or an empty name gives ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the inputs, wraps the playlist in a new loader and stores it in playlistStore so that
     * cancel paths can reach it, then reports SAVED or ERROR_SAVING together with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);
            final Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(statusIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns null whenever the playlist is rejected, with the reason left in status. Callers must
     * check status or the cancel flags, not only the return value.
     */
    private Playlist loadPlaylist(final String fileName, final long maxPlaylistAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The start time is taken before reading, so the time spent reading is not counted
                // in the age.
                final long millisFileReadStarted = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a stored timestamp
                    // 90,000,000 ms before the read started, the age is above the limit, so the
                    // playlist is STALE. A timestamp later than the start gives a negative age,
                    // which is STALE too.
                    final long ageMillis = millisFileReadStarted - playlistStore.timestamp;
                    if (maxPlaylistAgeMillis > 0
                            && (ageMillis < 0L || ageMillis > maxPlaylistAgeMillis)) {
                        playlist = null;
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException, so a missing file is reported as
                // NOT_FOUND and not as a load error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the status is already stored when a broadcast that follows
     * is received and a receiver calls one of the static query helpers.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516441.app746246.Radio211406.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum constant's name. readStatus turns it back with valueOf, so that
                // name must match a current PlaylistStatus constant.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are added only when they are not null, so receivers have to
     * cope with either extra being absent. STATUS is always present.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app746246.Radio211406.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, not the instance field, so any component with a
     * context can call them even while no service instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev516441.app746246.Radio211406.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A missing key yields UNKNOWN. A stored name that matches no PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }
}
