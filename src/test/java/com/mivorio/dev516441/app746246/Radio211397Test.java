/*
 * Drives the Radio211397 screen under Robolectric against the local radio server that the
 * RadioScreens rule starts. It checks the expanded station list, sharing, the shuffle and repeat
 * preferences, the track info dialogs and the playback controls. Each test calls radio.start() or
 * managerIsLoading before start(). start() launches the activity through the rule and keeps both
 * the controller and the activity in fields, so later lifecycle steps such as recreate or destroy
 * act on that same screen. Track info lookups are awaited through RadioScreens.trackInfo, which is
 * given a supplier of the activity's trackInfoTask.
 */
package com.mivorio.dev516441.app746246;

import static com.mivorio.dev516441.app746246.RadioScreens.contextItem;
import static com.mivorio.dev516441.app746246.RadioScreens.playback;
import static com.mivorio.dev516441.app746246.RadioScreens.rows;
import static com.mivorio.dev516441.app746246.RadioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio211397 as Robolectric runs it: its playlist manager driven with the intents the screen
 * sends (RadioScreens.runStartedServices), HTTP to the stand-in server through LocalRadio.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio211397Test {
    /**
     * The rows expected once the playlist file is expanded. rows(activity) must equal this list
     * exactly, order included.
     */
    private static final List<String> STATIONS = Arrays.asList("Radio one", "Radio two", "Radio three", "Jingle");

    /**
     * The rule supplies launch, start, proxyTo and proxyToBadStatusPages, which set up the server
     * the screen reaches and then the screen itself.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();
    /**
     * Kept so a test can drive the lifecycle (pause, stop, destroy, recreate) of the screen it
     * started.
     */
    private ActivityController<Radio211397> controller;
    /**
     * Reassigned on each start() and after recreate, because recreate builds a new activity
     * instance.
     */
    private Radio211397 activity;

    /** Starts the screen and runs the playlist manager it starts (load, then expand). */
    private Radio211397 start() throws Exception {
        controller = radio.launch(Radio211397.class);
        // Assigns the field and also returns it, so callers may use either.
        return activity = controller.get();
    }

    /** Context menu "Track info" on a row: runs its lookup and returns the dialog it shows. */
    private Dialog trackInfo(int position) throws Exception {
        // The lambda reads the activity field and its trackInfoTask when it is called, not now, so
        // it sees the task that the context item creates.
        return RadioScreens.trackInfo(activity, position, () -> activity.trackInfoTask);
    }

    @Test
    public void startsAndListsItsStationsWithThePlaylistFileExpanded() throws Exception {
        // The server must be up before launch, because launching runs the playlist manager that
        // loads the list and expands the playlist file over HTTP.
        radio.start();
        start();
        assertEquals("Radio 211397", activity.getTitle().toString());
        assertEquals(STATIONS, rows(activity));
        // getChildAt(0) is the first laid-out row, which is position 0 while the list sits at its
        // top, as it does right after launch.
        View first = ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("Radio one", text(first, R.id.row_title));
        // The description shown on the row comes from the expanded station entry, not from its
        // title.
        assertEquals("The stations of the local radio server", text(first, R.id.row_description));
    }

    @Test
    public void sharesTheChosenStationOrTheAppName() throws Exception {
        radio.start();
        start();
        // Context item 4 on row 1 shares that row: the text is "Listening to " plus the row's
        // title and URL, here Radio two at /stream/two.
        activity.onContextItemSelected(contextItem(4, 1));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Radio two http://localhost:8000/stream/two", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share ignores the row just chosen from the context menu and uses the
        // station being played, which after launch is row 0.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio one http://localhost:8000/stream/one", // what the service plays
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptInPreferences() throws Exception {
        radio.start();
        start();
        // The modes are stored as strings under PLAYLIST_MODE and REPEAT_MODE in the preferences
        // file named after AudioActivity.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", Context.MODE_PRIVATE);

        // A single tap on each indicator stores a new mode and shows a toast: SHUFFLE for the
        // shuffle indicator, ONE_TRACK for the repeat indicator.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // Menu items set a mode directly rather than stepping it, so shuffle_mode_off stores
        // SEQUENTIAL and repeat_mode_all stores ALL_TRACKS, whatever the indicators left.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistFileAndALaterStartLoadsTheSavedList() throws Exception {
        // A one-row list saved under the name the screen loads (Radio211397_playlist.json), so the
        // launch shows this row instead of the four expanded stations.
        Playlist saved = new Playlist.PlaylistBuilder("Radio211397/radio_playlist_746246_516441_211397", null)
                .addTracks(new String[] {"http://localhost:8000/stream/one"}, new String[] {"Radio one"},
                        new String[] {"saved"}, new String[] {"LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio211397_playlist.json");
        radio.start();
        start();
        assertEquals(Arrays.asList("Radio one"), rows(activity));

        // Refresh starts the playlist manager again, and runStartedServices runs it here; it
        // fetches and expands the file into the four stations.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        RadioScreens.runStartedServices();
        assertEquals(STATIONS, rows(activity));
        // Takes the first screen fully down so that the next start() launches a fresh one.
        controller.pause().stop().destroy();

        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so requests to the server fail from now on.
        try (ServerSocket closed = new ServerSocket(0)) {
            radio.proxyTo(closed.getLocalPort()); // no server now: the list must come from the saved file
        }
        // The four rows can now only come from the saved file, so refresh must have written the
        // expanded list back over the one-row list saved at the top of the test.
        start();
        assertEquals(STATIONS, rows(activity));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsNumbersAndSurvivesARotation() throws Exception {
        radio.start();
        start();
        // Row 0 is a live stream, so its dialog holds the title plus the stream's numbers and no
        // artist.
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        String title = text(dialog, R.id.title_text);
        // The title is followed by whitespace and the current song; the pattern accepts any word
        // before "Tone" and a note letter with octave digits, e.g. "Radio one" then "Sine Tone -
        // A4".
        assertTrue(title, title.matches("Radio one\\s+\\w+ Tone - [A-G]\\d+"));
        // One value per line, as the server reports them: no listeners, a maximum of 32 listeners
        // and a 128 kbps stream.
        String numbers = "The stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps";
        assertEquals(numbers, text(dialog, R.id.shoutcast_text));
        assertEquals("The stations of the local radio server", text(dialog, R.id.description_text));
        // A live stream gets no artist field, so text gives null for it.
        assertNull(text(dialog, R.id.artist_text));

        // recreate replaces the activity, so the field is read again before it is used.
        controller.recreate();
        activity = controller.get();
        // Android's Activity.restoreManagedDialogs shows it again; Robolectric's ShadowActivity keeps
        // its own dialogs and restores none, so do what Android does: create, prepare and show it
        activity.showDialog(2);
        // getLatestDialog is the dialog that showDialog(2) just opened. It must be a new, showing
        // instance with the same title and numbers as the dialog from before the recreate.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(numbers, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // Metadata is keyed by the exact URL handed to the retriever, so these tags reach the
        // dialog only if row 3 is looked up through this URL.
        DataSource jingle = DataSource.toDataSource("http://localhost:8000/files/jingle.wav");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        radio.start();
        start();
        // Row 3 is a file to download, so its dialog shows tags and no stream numbers.
        Dialog dialog = trackInfo(3);
        assertEquals("Jingle", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Sines", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone to download", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        radio.start();
        start();
        // From here the server answers status pages badly and counts those requests. This is set
        // after launch, so loading the playlist is not affected.
        AtomicInteger requests = radio.proxyToBadStatusPages();
        trackInfo(0);
        // The failed lookup records the stream's URL in lastBadUrl, and exactly one status request
        // has been made.
        assertEquals("http://localhost:8000/stream/one", activity.lastBadUrl);
        assertEquals(1, requests.get());
        ShadowDialog.getLatestDialog().cancel(); // the "getting track info" dialog, which stays up
        // Runs the cancel and whatever it posts before the second lookup starts.
        shadowOf(Looper.getMainLooper()).idle();

        // The second lookup on the same row leaves the count at 1 and shows a dialog with the
        // title only.
        Dialog dialog = trackInfo(0);
        assertEquals(1, requests.get());
        assertTrue(dialog.isShowing());
        assertEquals("Radio one", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void withoutAPlaylistPreviousAndNextSaySo() throws Exception {
        RadioScreens.managerIsLoading(Radio211397.class); // the playlist manager has not answered yet
        start();
        // Without a loaded list, next and prev show a toast instead of changing the station.
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // The reset keeps the prev assertion from passing on the toast that next left behind.
        ShadowToast.reset();
        activity.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowTapPlaysAndTheControlsPauseResumeStepAndStop() throws Exception {
        radio.start();
        start();
        assertEquals("Playing 0: Radio one [pause]", playback(activity)); // a fresh screen plays its first station
        // playback renders the state, position, title and play/pause button label, e.g. "Playing
        // 3: Jingle [pause]" after tapping row 3.
        RadioScreens.tapRow(activity, 3);
        assertEquals("Playing 3: Jingle [pause]", playback(activity));
        RadioScreens.click(activity, R.id.pause);
        assertEquals("Paused 3: Jingle [play]", playback(activity));
        RadioScreens.click(activity, R.id.play);
        assertEquals("Playing 3: Jingle [pause]", playback(activity));
        // prev from row 3 plays row 2, and next goes back to row 3.
        RadioScreens.click(activity, R.id.prev);
        assertEquals("Playing 2: Radio three [pause]", playback(activity));
        RadioScreens.click(activity, R.id.next);
        assertEquals("Playing 3: Jingle [pause]", playback(activity));
        RadioScreens.click(activity, R.id.stop);
        // After stop the title part is empty, which leaves two spaces before the button label.
        assertEquals("Stopped 3:  [play]", playback(activity));
    }

    @Test
    public void theServicesErrorIsShownAsTheTitle() throws Exception {
        // The player throws for row 0's URL, so the automatic first play fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream/one"), new IOException("unreachable"));
        radio.start();
        start();
        // The failure appears as the title in the stopped state: "Unable to play" followed by the
        // station's title.
        assertEquals("Stopped 0: Unable to play Radio one [play]", playback(activity));
    }
}
