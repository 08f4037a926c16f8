/*
 * Drives the playlist managers' LOAD, EXPAND, SAVE and CANCEL handling by calling onHandleIntent
 * directly on the test thread, or on a worker thread for the cancel case. Every local broadcast of
 * the nine managers lands in received, and broadcast() picks the last one of a kind after draining
 * the main looper. The manager also writes a STATUS string to SharedPreferences named after its
 * action prefix, which status() reads. Expanding goes over HTTP through the proxy that the
 * LocalRadio rule sets up; the rule puts the proxy properties back after each test. The managers
 * for the other stations are only checked for loading, through assertLoads.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist managers driven by the intents the screens send. The station arrays point at the
 * stand-in server on port 8000; the expanding tests reach it through an HTTP proxy on an
 * ephemeral port (the in-process RadioServer, or a socket that never answers).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the 211397 manager; with its trailing dot removed it is also the name of
     * that manager's SharedPreferences.
     */
    private static final String P = "com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.";
    /**
     * Prefix of every extra key the managers read and broadcast.
     */
    private static final String X = "com.mivorio.dev516441.app746246.PlaylistManager.extra.";
    /**
     * Playlist id carried by sample() and emptyScreenPlaylist(), so every loaded or expanded
     * result should report it.
     */
    private static final String ID = "Radio211397/radio_playlist_746246_516441_211397";
    private static final String FILE = "Radio211397_playlist.json";
    /**
     * One day, 86,400,000 ms, used as the maximum age of a saved file: a file written just now is
     * fresh, and one backdated two days is stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so it is only complete after that looper has been idled.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Saves the proxy properties before each test and restores them after, stopping the server if
     * a test started one.
     */
    @Rule
    public final LocalRadio radio = new LocalRadio();
    private Radio211397_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Nine managers times five broadcast kinds gives 45 actions on the one filter.
        for (String n : new String[] {"211396", "211397", "211398", "211399", "211401", "211402", "211404", "211406", "211407"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev516441.app746246.Radio" + n + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs the service's onCreate; the tests then call onHandleIntent themselves, so
        // each request runs on the caller's thread and has finished when the call returns.
        manager = Robolectric.buildService(Radio211397_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfASavedFileIsFreshAndBecomesTheCurrentPlaylist() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(context, FILE);

        // The file was just written, so its age is well under DAY.
        manager.onHandleIntent(load(FILE, DAY));

        Intent loaded = broadcast("PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, loaded.getStringExtra(X + "FILENAME"));
        assertEquals("FRESH", status(P));
        assertEquals("Stream", Radio211397_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(context, FILE);
        // assertTrue makes sure the backdating took effect, otherwise the stale case would not be
        // tested at all.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));

        manager.onHandleIntent(load(FILE, DAY));
        assertEquals("STALE", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        manager.onHandleIntent(load("missing.json", DAY));
        Intent notLoaded = broadcast("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));
        assertEquals("missing.json", notLoaded.getStringExtra(X + "FILENAME"));
        // Neither the stale nor the missing file may produce a loaded broadcast.
        assertNull(broadcast("PLAYLIST_LOADED"));
    }

    @Test
    public void expandReplacesThePlsEntryByItsStreamsAndSaves() throws Exception {
        // From here every HTTP request of the JVM, including those to localhost:8000, goes through
        // the in-process RadioServer.
        radio.start();
        // Precondition: the station's track arrays hold an entry that needs fetching, otherwise
        // expand would have nothing to do.
        assertTrue(Playlist.isExpandable(context, R.array.Radio211397_track_types, R.array.Radio211397_track_files));
        // The expand target: a playlist with the shared id, AUTOMATIC expand mode and the
        // Radio211397 owner.
        Radio211397_PlaylistManager.setCurrentPlaylist(emptyScreenPlaylist());

        manager.onHandleIntent(expand());

        assertEquals(ID, broadcast("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, broadcast("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("SAVED", status(P));
        Playlist expanded = Radio211397_PlaylistManager.getCurrentPlaylist();
        // Four items: the three streams fetched from the station's playlist file, followed by the
        // jingle kept as a remote file.
        assertEquals(4, expanded.size());
        assertEquals("Radio one", expanded.getItem(0).title);
        // The expanded URI keeps host and port 8000 from the station data; only the proxy decides
        // where the request actually goes.
        assertEquals("http://localhost:8000/stream/three", expanded.getUri(2));
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Jingle", expanded.getItem(3).title);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(3).type);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(context, FILE);
        assertEquals(4, saved.readPlaylist(context).size());
    }

    @Test
    public void expandHandsTheExpandedListToThePlayer() throws Exception {
        radio.start();
        String jingle = "http://localhost:8000/files/jingle.wav";
        // The shadow player treats the jingle as 1000 ms long and ready with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(jingle), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        try {
            AudioService audio = player.get();
            audio.setPlaylist(new Playlist.PlaylistBuilder(ID, "Radio").addTracks(new String[] {jingle},
                    new String[] {"Jingle"}, new String[] {"A short tone to download"}, new String[] {"REMOTE_FILE"}).build());
            // Starts playing index 0, the jingle, before the playlist is expanded under it.
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", 0), 0, 1);
            Radio211397_PlaylistManager.setCurrentPlaylist(emptyScreenPlaylist());

            manager.onHandleIntent(expand());
            // Drains the main looper so the expanded playlist can reach the player.
            shadowOf(Looper.getMainLooper()).idle();

            // The player must hold the very same Playlist object the manager keeps as current.
            assertSame(Radio211397_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
            // The jingle moves from index 0 to index 3 in the expanded list, and the player
            // follows it there instead of restarting.
            assertEquals(3, audio.getPlaylist().getCurrentIndex()); // the jingle plays on
            assertTrue(audio.isPlaying());
        } finally {
            // Destroys the player service even if an assertion failed.
            player.destroy();
        }
    }

    @Test
    public void cancelDuringExpandStopsTheFetch() throws Exception {
        // An ephemeral local socket acting as a proxy that accepts the connection but never
        // answers.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        // accept gives up after 10 seconds with an exception instead of hanging if the fetch never
        // arrives.
        proxy.setSoTimeout(10000);
        radio.proxyTo(proxy.getLocalPort());
        Radio211397_PlaylistManager.setCurrentPlaylist(emptyScreenPlaylist());
        // Expanding runs on its own thread so the test thread is free to send the cancel while the
        // fetch is blocked.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();

        try (Socket fetch = proxy.accept()) {
            // Waiting for the request line ensures the fetch is really in progress before the
            // cancel is sent.
            new BufferedReader(new InputStreamReader(fetch.getInputStream())).readLine(); // the request is sent
            // With the proxy closed, any retry fails to connect instead of reaching a live socket.
            proxy.close(); // nothing answers a second try either
            // The cancel goes through onStartCommand on the test thread while the worker is still
            // inside onHandleIntent.
            manager.onStartCommand(new Intent(P + "action.CANCEL", null, context, Radio211397_PlaylistManager.class), 0, 2);
            // Bounds the wait; the accepted socket is closed only after this, so until the cancel
            // takes effect the fetch stays blocked.
            worker.join(10000);
        }

        assertFalse(worker.isAlive());
        assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", status(P));
        // A cancelled expand must neither finish nor report success.
        assertNull(broadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Radio211397_PlaylistManager.setCurrentPlaylist(sample());

        manager.onHandleIntent(new Intent(P + "action.SAVE", null, context, Radio211397_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE));

        assertEquals(FILE, broadcast("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("SAVED", status(P));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(context, FILE);
        assertEquals(ID, saved.readPlaylist(context).id);
    }

    @Test
    public void manager211396Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211396_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211396_PlaylistManager.createLoadIntent(context, FILE), Radio211396_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211398Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211398_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211398_PlaylistManager.createLoadIntent(context, FILE), Radio211398_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211399Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211399_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211399_PlaylistManager.createLoadIntent(context, FILE), Radio211399_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211401Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211401_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211401_PlaylistManager.createLoadIntent(context, FILE), Radio211401_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211402Loads() throws Exception {
        // Manager 211402 exposes its result through getLoadedPlaylist rather than
        // getCurrentPlaylist.
        assertLoads(Robolectric.buildService(Radio211402_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211402_PlaylistManager.createLoadIntent(context, FILE), Radio211402_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager211404Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211404_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211404_PlaylistManager.createLoadIntent(context, FILE), Radio211404_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211406Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211406_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211406_PlaylistManager.createLoadIntent(context, FILE), Radio211406_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager211407Loads() throws Exception {
        assertLoads(Robolectric.buildService(Radio211407_PlaylistManager.class).create().get()::onHandleIntent,
                Radio211407_PlaylistManager.createLoadIntent(context, FILE), Radio211407_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Takes the manager's handler, its own load intent and its playlist getter, so one body serves
     * every station.
     */
    private void assertLoads(Consumer<Intent> manager, Intent load, Supplier<Playlist> current) throws Exception {
        // Every manager reads the same file, so each loaded result carries the sample's id and two
        // tracks.
        new Playlist.PlaylistLoader(sample()).save(context, FILE);

        manager.accept(load);

        Intent loaded = broadcast("PLAYLIST_LOADED");
        // Removing action.LOAD from the load action leaves that manager's prefix: for example
        // ...Radio211396.PlaylistManager.action.LOAD becomes ...Radio211396.PlaylistManager.,
        // which its broadcast ...Radio211396.PlaylistManager.broadcast.PLAYLIST_LOADED starts
        // with.
        assertTrue(loaded.getAction().startsWith(load.getAction().replace("action.LOAD", "")));
        assertEquals(ID, loaded.getStringExtra(X + "PLAYLIST_ID"));
        // Removing .action.LOAD leaves the prefix without its trailing dot, which is the manager's
        // SharedPreferences name.
        assertEquals("FRESH", status(load.getAction().replace(".action.LOAD", "")));
        assertEquals(2, current.get().size());
    }

    /** The last broadcast of that name, or null. */
    private Intent broadcast(String name) {
        // Delivers pending local broadcasts first; because later matches overwrite earlier ones, a
        // second broadcast of the same kind hides the first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(".broadcast." + name)) last = intent;
        }
        return last;
    }

    private String status(String prefsName) {
        // Strips one trailing dot, so P and the dotless prefix used by assertLoads name the same
        // preferences; gives null if the manager never wrote a status.
        return context.getSharedPreferences(prefsName.replaceAll("\\.$", ""), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent load(String file, long maxAge) {
        // The file name and maximum age decide between FRESH, STALE and NOT_FOUND.
        return new Intent(P + "action.LOAD", null, context, Radio211397_PlaylistManager.class)
                .putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As Radio211397.expandPlaylist sends it. */
    private Intent expand() {
        // Points the manager at Radio211397's resource arrays, and asks it to save the expanded
        // list to FILE.
        return new Intent(P + "action.EXPAND", null, context, Radio211397_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Radio211397_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio211397_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio211397_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio211397_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist emptyScreenPlaylist() {
        // The builder takes the context, and the fields below are set before build.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = "com.mivorio.dev516441.app746246.Radio211397";
        return builder.build();
    }

    private static Playlist sample() {
        // Two tracks, a live stream titled Stream and a remote file, which the load tests count
        // and read back.
        return new Playlist.PlaylistBuilder(ID, "Sample").addTracks(
                new String[] {"http://localhost:8000/stream/one", "http://localhost:8000/files/a.wav"},
                new String[] {"Stream", "File"}, new String[] {"live", "a file"},
                new String[] {"LIVE_STREAM", "REMOTE_FILE"}).build();
    }
}
