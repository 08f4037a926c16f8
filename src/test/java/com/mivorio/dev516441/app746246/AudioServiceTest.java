/*
 * Drives AudioService under Robolectric with the play, pause, next, previous and stop intents the
 * screens send, and checks the local broadcasts it sends back. ShadowMediaPlayer stands in for
 * real playback: setUp gives each track a 1000 ms duration and records the shadow of the last
 * player created, so tests can fire player errors and advance the clock to a track's end.
 * command() and idleFor() are the only ways the tests move the service forward; each runs
 * main-looper tasks so state changes and broadcasts arrive before the assertions.
 */
package com.mivorio.dev516441.app746246;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** AudioService driven by the intents the screens send, heard through its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev516441.app746246.";
    private static final String ID = "Radio211397/radio_playlist_746246_516441_211397";
    /**
     * ONE is built as a remote file and TWO as a live stream. No server is started, because the
     * shadow player only looks up media info by data source.
     */
    private static final String ONE = "http://localhost:8000/files/one.wav";
    private static final String TWO = "http://localhost:8000/stream/two";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Keeps the shadow of the newest player, since the service creates a new one as tracks
        // change.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // Each source gets a duration of 1000 ms, so idling 1000 ms plays a track to its end.
        ShadowMediaPlayer.addMediaInfo(toDataSource(ONE), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(TWO), new MediaInfo(1000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowMediaPlayer.setCreateListener(null);
        // Restores the static cache map one test registers, so other tests do not play from it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void playsPausesResumesAndStopsWithTheirBroadcasts() {
        service.setPlaylist(playlist());
        command("PLAY", 1);
        // Playing a track broadcasts Preparing and then Playing.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The player type sent with the command, 3, is carried in the state broadcast.
        assertEquals(3, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent opens the playlist's owner class and marks itself as
        // coming from the notification.
        assertEquals(P + "Radio211397", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Advancing the shadow clock 400 ms brings the position reported at pause to 400.
        idleFor(400);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        command("PLAY", 1);
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing"), states());

        command("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // Stopping clears the current track and reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheListsEnds() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        command("PLAY", 1);
        command("NEXT", -1); // OFF: the last track stays
        command("PREVIOUS", -1);
        command("PREVIOUS", -1); // OFF: the first track stays
        // With repeat off, index 0 remains after the two PREVIOUS commands, as the last NEXT was
        // ignored.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS from the first track wraps to the last, and NEXT from the last
        // wraps to index 0.
        command("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        command("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("NEXT", -1); // asked for: moves on
        assertEquals(1, playlist.getCurrentIndex());
        received.clear();
        idleFor(1000); // ended: the same track again
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS a track that ends wraps from index 1 back to 0 and keeps playing.
        idleFor(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idleFor(1000);
        assertEquals(1, playlist.getCurrentIndex());
        idleFor(1000); // the last track ended
        assertTrue(service.isStopped());
        // After the last track ends with repeat off, the playlist index goes to -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsSendsErrorAndStops() {
        // The new info for TWO replaces the one from setUp, and the error listener is then fired
        // by hand.
        ShadowMediaPlayer.addMediaInfo(toDataSource(TWO), new MediaInfo(1000, -1));
        service.setPlaylist(playlist());
        command("PLAY", 1);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(asList("Preparing", "Stopped"), states());

        // setDataSource on ONE now throws, so the failure comes from the service's own call rather
        // than a player callback.
        ShadowMediaPlayer.addException(toDataSource(ONE), new IOException("unreachable"));
        command("PLAY", 0);
        assertEquals("Unable to play One", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void withoutItsPlaylistAPlayLoadsItThroughTheManagerAndPlaysThatTrackAlone() throws Exception {
        String file = "Radio211397_playlist.json";
        new Playlist.PlaylistLoader(playlist()).save(context, file);
        // Sent with no playlist set, the play carries its playlist's ID, manager prefix and a
        // PendingIntent that starts the manager's load.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio211397_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "One")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Radio211397_PlaylistManager.createLoadIntent(context, file), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service starts the playlist manager's load intent instead of playing at once.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Radio211397_PlaylistManager.class.getName(), load.getComponent().getClassName());

        // Running the load by hand delivers the playlist, and the service then plays the requested
        // track.
        Robolectric.buildService(Radio211397_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());

        idleFor(1000); // a download's auto-play plays its track alone
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedFilePlaysFromTheAudioCache() throws Exception {
        File downloaded = new File(context.getFilesDir(), "one.wav");
        new FileOutputStream(downloaded).close();
        AudioCacheMap cacheMap = new AudioCacheMap();
        cacheMap.setPath(ONE, downloaded.getPath());
        cacheMap.setDownloaded(ONE, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        ShadowMediaPlayer.addMediaInfo(toDataSource(downloaded.getPath()), new MediaInfo(1000, 0));

        service.setPlaylist(playlist());
        command("PLAY", 0);
        // A downloaded item plays from the cached path instead of its URL, and is not counted as
        // streaming.
        assertEquals(toDataSource(downloaded.getPath()), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Radio");
        builder.ownerClassName = P + "Radio211397";
        // Builds two tracks, One (a remote file) and Two (a live stream), with empty third values
        // and the owner class that the notification opens.
        return builder.addTracks(new String[] {ONE, TWO}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    private void command(String action, int index) {
        // Every command sends player type 3; a negative index leaves TRACK_INDEX out, so the
        // service keeps its current track.
        Intent intent = new Intent(P + "audio.action." + action).putExtra(P + "extra.PLAYER_TYPE", 3);
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Advances the shadow clock and runs all tasks due by then, including the player's
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        // Collects the STATE extras in the order they arrived, so tests can compare whole
        // sequences.
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Returns the newest broadcast of that action, or null if none arrived.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + broadcast))
                found = intent;
        }
        return found;
    }
}
