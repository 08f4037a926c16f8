/*
 * Tests Playlist together with its builder and loader. It checks that a playlist survives a save
 * and load as JSON unchanged, and how the current index moves under each repeat and shuffle mode.
 * It also checks that a playlist-file entry is expanded into its streams when built. The network
 * cases talk straight to an in-process RadioServer on an ephemeral port, which tearDown stops; a
 * fetch that fails makes build return null.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RadioServer server;

    @After
    public void tearDown() {
        // Only the network tests start a server, so it may be null here.
        if (server != null) server.stop();
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        // Sets every builder field, then the fields that can only be set after build, so that a
        // field dropped by the JSON shows up as a difference.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.ownerClassName = "owner";
        builder.description = "description";
        builder.album = "album";
        builder.artist = "artist";
        builder.artworkUrl = "http://art";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "http://x/b"}, new String[] {"A", "B"},
                new String[] {"first", null}, new String[] {"ASSET_FILE", "LIVE_STREAM"}).build();
        playlist.folder = "Radio211397";
        playlist.state = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "item artist";
        playlist.getItem(0).album = "item album";
        playlist.getItem(0).year = "1999";

        new Playlist.PlaylistLoader(playlist).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist read = loader.readPlaylist(context);

        // The last two values are the current index 1 and the size 2.
        assertEquals("[id, name, Radio211397, owner, description, album, artist, http://art, Paused, ALL_TRACKS, SHUFFLE, AUTOMATIC, 1, 2]",
                fields(read));
        for (int i = 0; i < 2; i++) {
            AudioItem a = playlist.getItem(i), b = read.getItem(i);
            // Adding each value to an empty string turns null into the text null, so missing
            // values still compare equal.
            assertEquals(String.join("|", a.uri, a.title, "" + a.description, "" + a.artist, "" + a.album, "" + a.year, a.type.name()),
                    String.join("|", b.uri, b.title, "" + b.description, "" + b.artist, "" + b.album, "" + b.year, b.type.name()));
        }
        assertNull(read.getItem(1).description);
    }

    @Test
    public void moveToNextAndPreviousFollowRepeat() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // Starts on the last of three tracks with the repeat mode the comments below call OFF.
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex()); // OFF: the last stays when asked
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex()); // OFF: the list ended
        // From -1, once the list has ended, the next completion starts over at 0.
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        // previous on the first track with repeat OFF stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2, and next from 2 wraps back
        // to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceARound() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        Set<Integer> played = new HashSet<>();
        played.add(0);
        // From 0, the next two completions must land on the other two tracks, which gives a set of
        // three.
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        played.add(playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        played.add(playlist.getCurrentIndex());
        assertEquals(3, played.size());
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex()); // OFF: the round ended

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // With ALL_TRACKS, 20 completions in a row never repeat the current track and never end
        // the list.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertNotEquals(-1, playlist.getCurrentIndex());
        }
    }

    @Test
    public void m3uEntryExpandsToItsStreams() throws Exception {
        server = RadioServer.start(0);
        // The URL points straight at the server's port, with no proxy.
        Playlist playlist = playlistOf("http://localhost:" + server.getPort() + "/radio.m3u").build();

        // The one playlist-file entry becomes three stream items.
        assertEquals(3, playlist.size());
        assertEquals("Radio two", playlist.getItem(1).title);
        assertEquals("http://localhost:" + server.getPort() + "/stream/two", playlist.getUri(1));
    }

    @Test
    public void aBadOrUnreachablePlaylistUrlBuildsNothing() throws Exception {
        server = RadioServer.start(0);
        int closedPort;
        // Binding and closing an ephemeral socket gives a port that has just been freed, so a
        // connection to it should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A missing path, an HTML page and an unreachable port: each one is a playlist URL that
        // cannot be turned into streams.
        for (String url : new String[] {"http://localhost:" + server.getPort() + "/missing.txt",
                "http://localhost:" + server.getPort() + "/7.html", "http://localhost:" + closedPort + "/radio.pls"}) {
            Playlist.PlaylistBuilder builder = playlistOf(url);
            // The URL is the failure message, so the case that broke is named.
            assertNull(url, builder.build());
            // After a failed build the builder must be neither running nor cancelled.
            assertFalse(builder.isCancelled() || builder.isRunning());
        }
    }

    private static Playlist.PlaylistBuilder playlistOf(String url) {
        // A single PLAYLIST_FILE entry, so build has to fetch the URL before it can return.
        return new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {url}, new String[] {"Radio"},
                new String[] {"stations"}, new String[] {"PLAYLIST_FILE"});
    }

    private static Playlist threeTracks() {
        // Three plain entries for the navigation tests; the repeat and shuffle modes stay at the
        // builder's defaults until a test changes them.
        return new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
    }

    private static String fields(Playlist p) {
        // Joins the playlist fields in a fixed order, so a single string comparison checks all of
        // them.
        return "[" + String.join(", ", p.id, p.name, p.folder, p.ownerClassName, p.description, p.album, p.artist,
                p.artworkUrl, p.state.name(), p.repeatMode.name(), p.shuffleMode.name(), p.expandMode.name(),
                "" + p.getCurrentIndex(), "" + p.size()) + "]";
    }
}
