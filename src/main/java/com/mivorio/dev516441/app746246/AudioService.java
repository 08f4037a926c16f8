/*
 * Plays playlists for the screens, which either bind to it or send start intents with PLAY, PAUSE,
 * STOP, PREVIOUS or NEXT. Each track gets a new MediaPlayer that is prepared asynchronously from a
 * downloaded cache file, an asset or a URL. Every state change is broadcast locally and decides
 * whether the service runs in the foreground with a notification. A PLAY that names a playlist the
 * service does not hold fires the playlist manager's load intent and waits for that manager's
 * broadcast. Managers' worker threads post loaded or expanded playlists to the running instance on
 * the main thread.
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
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service the screens bind to. The playlist managers tell it when the list it plays
 * was reloaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from the creation of a new player until onPrepared. Stopped also means that
     * no player or current track is held.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev516441.app746246.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The audio cache file that the screens select, whose map holds the downloaded files */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The service while it runs; read and written on the main thread only */
    private static AudioService running;

    /** Which kind of screen drives the player (the Radio screens use 3). */
    public int playerType;

    /**
     * Posts PlayFileTask so that a downloaded file is handed to the player after startTrack
     * returns. releasePlayer can still remove the task before it runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The current track's title, or the title carried by a PLAY that is waiting for its playlist.
     * It is "" once stopped.
     */
    private String nowPlayingText = "";
    /** Whether the track comes over the network rather than from a file on the device */
    private boolean streaming;
    /** Set by a PLAY that a finished download sends: that track plays alone */
    private boolean autoPlay;
    /** The downloaded file waiting to be handed to the player */
    private PlayFileTask fileTask;
    /** A PLAY waiting for its playlist from the playlist manager, and that playlist once read */
    private Intent pendingPlay;
    /**
     * Filled by adoptPlaylist when the awaited playlist arrives. The receiver only plays once it
     * is set, so a LOADED broadcast that comes earlier is ignored.
     */
    private Playlist loadedPlaylist;
    private BroadcastReceiver playlistReceiver;

    /** Called on a playlist manager's worker thread after a saved playlist was read. */
    static void notifyPlaylistLoaded(Playlist playlist) {
        postToService(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist as it was before expanding. */
    static void notifyPlaylistExpanded(Playlist playlist) {
        postToService(playlist);
    }

    /**
     * Called from worker threads, so it hops to the main thread, where running and the fields that
     * adoptPlaylist writes are used. A playlist posted while no service is running is dropped.
     */
    private static void postToService(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null)
                    running.adoptPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26 on, the channel must exist before startForeground can use CHANNEL_ID.
        // IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // A command may carry the player type. Without it the previous value stays, and the
            // value goes out with every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(ACTION_PLAY))
                play(intent);
            else if (action.equals(ACTION_PAUSE))
                pause();
            else if (action.equals(ACTION_STOP))
                stopPlayback();
            else if (action.equals(ACTION_PREVIOUS) || action.equals(ACTION_NEXT))
                skip(action.equals(ACTION_NEXT));
        }
        // The system does not recreate the service after killing it. Playback only resumes on a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaiting();
        // Only clears the static reference if it still points to this instance, so a newer
        // instance stays reachable for postToService.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    /** The playback position in milliseconds, or -1 when no track is loaded. */
    int getPosition() {
        // A player exists only while Playing or Paused. Preparing reports 0, and Stopped reports
        // -1.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            return player.getCurrentPosition();
        return state == PlaybackState.Preparing ? 0 : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stops playback, the current track and the service. */
    void stopPlayback() {
        // Releases the player and any pending file hand-off, and drops a waiting PLAY, before the
        // Stopped broadcast goes out.
        releasePlayer();
        stopWaiting();
        currentItem = null;
        nowPlayingText = "";
        streaming = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Plays a downloaded file, from the main thread once the track was set up. */
    void playFile(String fileName) {
        // Cleared first so that a later releasePlayer does not try to remove a callback that has
        // already run. A failing source goes through onError, which stops the service.
        fileTask = null;
        try {
            player.setDataSource(fileName);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Defers when the PLAY names a different playlist and can have it loaded. For example,
        // holding playlist "a" and getting a PLAY for "b" calls awaitPlaylist; the replayed PLAY
        // then finds the ids equal and continues.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent, loadIntent);
            return;
        }
        // Any PLAY that names a playlist sets autoPlay, so onCompletion stops after that track
        // instead of advancing. Only setAutoPlay clears it again.
        if (playlistId != null)
            autoPlay = true;
        if (playlist == null)
            return;
        // Without an index extra, the playlist's current track is played.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // For the same track, a paused player resumes. A track that is Playing or Preparing is
        // left as it is rather than restarted.
        if (item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Sends the position at which playback paused, read right after pause().
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition()));
            setState(PlaybackState.Paused);
        }
    }

    private void skip(boolean forward) {
        if (playlist == null)
            return;
        int index = playlist.getCurrentIndex();
        if (forward)
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        // If moveToNext or previous leaves the index unchanged, the current track keeps playing.
        if (playlist.getCurrentIndex() != index)
            startTrack(playlist.getCurrentIndex());
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index outside the playlist stops everything.
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is created, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the item has no title.
        nowPlayingText = item.title != null ? item.title : item.uri;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off. This needs the
        // WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the source is chosen, so that a failure below still moves the state from
        // Preparing to Stopped through onError.
        setState(PlaybackState.Preparing);
        String path = downloadedFile(item);
        // Only true for a network source. A downloaded file and an asset both count as local.
        streaming = path == null && !item.isAsset();
        if (path != null) {
            // A downloaded file is not set here. The posted task calls playFile on a later pass of
            // the main loop.
            fileTask = new PlayFileTask(this, path);
            handler.post(fileTask);
            return;
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The folder is prefixed to the uri. For example, folder "tracks" and uri "a.mp3"
                // open "tracks/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns. MediaPlayer
                    // no longer needs it for preparing.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A failed source is reported like a player I/O error, which stops playback and
            // broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** The item's downloaded file in the screens' audio cache, or null. */
    private static String downloadedFile(AudioItem item) {
        // Null when no map has been registered under CACHE_FILE yet, for example before
        // AudioCacheLoader has finished. The track is then streamed.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap == null || !item.isDownloadable() || !cacheMap.isInCache(item.uri))
            return null;
        String path = cacheMap.getFilePath(item.uri);
        // The map can still list a file that is gone from disk. The track is then streamed from
        // its URL.
        return new File(path).exists() ? path : null;
    }

    private void releasePlayer() {
        if (fileTask != null) {
            // Removes a file hand-off that is still pending, so it cannot reach a player that was
            // released or replaced.
            handler.removeCallbacks(fileTask);
            fileTask = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track started by a PLAY that named a playlist, or a track played without a playlist,
        // ends playback when it finishes.
        if (autoPlay || playlist == null) {
            stopPlayback();
            return;
        }
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        // moveToNext can leave an index outside the list, for example past the last track.
        // Playback then stops instead of starting a track.
        if (playlist.isValidIndex(playlist.getCurrentIndex()))
            startTrack(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The track title must be read here, because stopPlayback empties nowPlayingText.
        String message = getString(R.string.audio_unable_to_play, nowPlayingText);
        stopPlayback(); // the screens clear the title on Stopped: the error text comes after it
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrors the state into the playlist so that code holding the playlist sees it too.
        if (playlist != null)
            playlist.state = newState;
        // The service is in the foreground only while Playing. Preparing leaves it as it is, and
        // Paused or Stopped remove the notification.
        if (newState == PlaybackState.Playing) {
            // From API 29 on, startForeground is passed the media-playback service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(R.id.audio_player_notification, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(R.id.audio_player_notification, notification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** The notification while playing; it opens the screen that owns the playlist. */
    private Notification notification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // Opens the screen that owns the playlist and marks the launch with fromNotification.
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses one
            // PendingIntent and replaces its extras.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        // Every broadcast carries PREFIX + "broadcast." + name and CATEGORY_DEFAULT, which the
        // screens' filters must match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Asks the playlist manager for the playlist that the PLAY names, and plays once it is loaded. */
    private void awaitPlaylist(Intent play, PendingIntent loadIntent) {
        // Drops any earlier wait, so only the latest PLAY waits for a playlist.
        stopWaiting();
        pendingPlay = play;
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                Intent waiting = pendingPlay;
                // PLAYLIST_NOT_LOADED or ERROR ends the wait.
                if (!intent.getAction().endsWith(".PLAYLIST_LOADED")) {
                    stopWaiting(); // the manager could not load it
                } else if (loaded != null) {
                    stopWaiting();
                    playlist = loaded;
                    // Replays the PLAY now that the held playlist's id matches, so it goes on to
                    // choose and start the track.
                    play(waiting);
                }
            }
        };
        // The actions come from the manager prefix in the PLAY, so the service only hears the
        // manager that loads this playlist.
        String managerPrefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Shows the title of the track to come while its playlist loads.
        String title = play.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            nowPlayingText = title;
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent means no broadcast will come, so waiting stops at once.
            stopWaiting();
        }
    }

    private void stopWaiting() {
        if (playlistReceiver != null)
            broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        pendingPlay = null;
        loadedPlaylist = null;
    }

    /**
     * Takes a playlist that a manager read or expanded: the one that a waiting PLAY names, or a new
     * copy of the list being played, on which the current track stays current.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.id == null)
            return;
        // The playlist a waiting PLAY asks for is stored rather than adopted. The receiver
        // switches to it when the LOADED broadcast arrives.
        if (pendingPlay != null && newPlaylist.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            loadedPlaylist = newPlaylist;
            return;
        }
        // Ignored when nothing is playing from a playlist, when it is the same object, or when it
        // does not match the list being played.
        if (playlist == null || playlist == newPlaylist || !playlist.matches(newPlaylist))
            return;
        if (currentItem != null) {
            // Looks for the current track first by full match and then by uri alone. If neither
            // finds it, the current list is kept.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            if (index == -1)
                return; // not a copy of what plays, e.g. the list as it was before expanding
            newPlaylist.setCurrentIndex(index);
        }
        // The replacement takes over the playback state and the repeat and shuffle modes, so only
        // the list object changes.
        newPlaylist.state = state;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        playlist = newPlaylist;
    }

    /** Hands a downloaded file to the player on the main thread. */
    static final class PlayFileTask implements Runnable {
        /**
         * Holds the service so that run can call playFile on the main thread, where the handler
         * runs it.
         */
        final AudioService service;

        final String fileName;

        PlayFileTask(AudioService service, String fileName) {
            this.service = service;
            this.fileName = fileName;
        }

        @Override
        public final void run() {
            service.playFile(fileName);
        }
    }
}
