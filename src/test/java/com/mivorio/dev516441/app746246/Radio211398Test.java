/*
 * Drives Radio211398 under Robolectric against the local radio server. It checks the three-row
 * list, an options menu with no refresh item, sharing, the shuffle and repeat preferences, the
 * once-a-second clock, the track info dialogs and the playback controls. setUp starts the server
 * before each test, and start() launches the screen through the rule, keeping the controller and
 * activity in fields for lifecycle steps and assertions. Track info waits on the activity's
 * currentTask through RadioScreens.trackInfo. idle() drains the main looper between steps that
 * post work to it.
 */
package com.mivorio.dev516441.app746246;

import static com.mivorio.dev516441.app746246.RadioScreens.contextItem;
import static com.mivorio.dev516441.app746246.RadioScreens.playback;
import static com.mivorio.dev516441.app746246.RadioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio211398 as Robolectric runs it, its stations on the stand-in server (LocalRadio). */
@RunWith(RobolectricTestRunner.class)
public class Radio211398Test {
    /**
     * The URLs of row 0 and row 2; share texts and tag lookups are matched against them exactly.
     */
    private static final String ONE = "http://localhost:8000/stream/one";
    private static final String SONG = "http://localhost:8000/files/song.wav";

    @Rule
    public RadioScreens radio = new RadioScreens();

    private ActivityController<Radio211398> controller;
    private Radio211398 activity;

    /**
     * The server is up before every test, so a test that needs other server behaviour, such as bad
     * status pages, changes it after this step.
     */
    @Before
    public void setUp() throws Exception {
        radio.start();
    }

    private void start() throws Exception {
        controller = radio.launch(Radio211398.class);
        activity = controller.get();
    }

    /**
     * Runs the main-looper tasks that are already due, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Context menu -> Track info on the row; waits for the lookup it starts, if any. */
    private Dialog trackInfo(int position) throws Exception {
        // The lambda reads the activity field and its currentTask when it is called, so it sees
        // the lookup the context item has just started.
        return RadioScreens.trackInfo(activity, position, () -> activity.currentTask);
    }

    /**
     * Takes the next started activity, checks that it is a plain-text SEND and returns its text.
     * Each call consumes one intent, so calls must follow the share actions one for one.
     */
    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startsWithItsStationsAndNoRefreshForAListWithoutPlaylistFiles() throws Exception {
        start();

        assertEquals("Radio 211398", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three rows: none of the entries is a playlist file, so nothing is expanded.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Radio one", "Radio two", "Song"};
        // Checks the laid-out children by index; these match positions while the list sits at its
        // top.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
        // For this list the menu has share but no refresh item.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void sharesTheCurrentStationFromTheMenuAndAnyRowFromItsContextMenu() throws Exception {
        start(); // the first start makes the first station the current one

        // The menu share uses the station being played, which is row 0 after the first start.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio one " + ONE, sharedText());

        // Context item 4 on row 2 shares that row rather than the one being played.
        activity.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Song " + SONG, sharedText());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptInPreferences() throws Exception {
        start();
        // Mode 0 is MODE_PRIVATE. The file name and keys are the same ones the other radio
        // screens' tests read.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", 0);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // Menu items set a mode directly instead of stepping it, whatever the indicators left.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void tappingTheIndicatorsTurnsShuffleOffAgainAndCyclesRepeat() throws Exception {
        start();
        // The taps and their checks live in RadioScreens, so every screen that uses the helper
        // must step through the same modes.
        RadioScreens.tapShuffleTwiceAndRepeatThrice(activity);
    }

    @Test
    public void theClockTicksOnceASecondWhilePlayingAndRestsWhileTheScreenIsStopped() throws Exception {
        start(); // plays the first station
        // Counts each change to the current-time text; every setText fires afterTextChanged once,
        // so one clock update is one count.
        AtomicInteger ticks = new AtomicInteger();
        ((TextView) activity.findViewById(R.id.time_current)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ticks.incrementAndGet();
            }
        });

        // With the screen paused and stopped, ten seconds of looper time must bring no update, so
        // the ticking has to stop by onStop.
        controller.pause().stop();
        // The count is cleared after the stop, because pausing or stopping may itself set the text
        // once.
        ticks.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ticks.get());

        // the start and the service's connection both refresh the clock: still one tick a second
        controller.start().resume();
        // The start-up updates run first and the count is then cleared, so only periodic ticks are
        // counted.
        idle();
        ticks.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds at one tick a second gives about 10; the range 9 to 11 allows for where the
        // first tick falls, while two timers running together would give about 20.
        assertTrue(String.valueOf(ticks.get()), ticks.get() >= 9 && ticks.get() <= 11);
    }

    @Test
    public void trackInfoShowsTheStreamsNumbersAndSurvivesARotation() throws Exception {
        start();

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The title is followed by whitespace and the current song, e.g. "Radio one" then "Sine
        // Tone - A4".
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).matches("Radio one\\s+\\w+ Tone - [A-G]\\d+"));
        String numbers = text(dialog, R.id.shoutcast_text);
        // The expected status has one value per line: no listeners, a maximum of 32 listeners and
        // 128 kbps.
        assertEquals(String.join(System.lineSeparator(), "The stream is online", "Listeners: 0 (0 unique)",
                "Peak listeners: 0", "Max listeners: 32", "Bitrate: 128 kbps"), numbers);
        // Row 0 shows its own description, here the tone it plays.
        assertEquals("A live tone at 440 Hz", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        controller.recreate();
        // Android restores the managed dialog from the saved state (Robolectric's showDialog keeps no such state)
        controller.get().showDialog(2);
        // The dialog opened by showDialog(2) must be a new, showing instance with the same title
        // and numbers as before the recreate.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(text(dialog, R.id.title_text), text(restored, R.id.title_text));
        assertEquals(numbers, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
        // The tags are registered for the exact SONG URL before launch, so the retriever finds
        // them when row 2 is looked up.
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start();

        // Row 2 is a file, so its dialog has tags and no stream numbers.
        Dialog dialog = trackInfo(2);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Sines", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone to download", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
        // Counting starts before launch, yet the count ends at 1 after two lookups: the launch
        // itself asks for no status page.
        AtomicInteger asked = radio.proxyToBadStatusPages();
        start();

        // With a bad status page, the dialog returned is the progress dialog, which the failed
        // lookup leaves open.
        Dialog progress = trackInfo(0);
        assertEquals(ONE, activity.lastBadUrl);
        progress.cancel(); // the progress dialog stays until the listener gives up
        // Runs the cancel's callbacks before the second lookup.
        idle();

        // With ONE recorded as bad, the second lookup makes no request and shows the title without
        // numbers.
        Dialog dialog = trackInfo(0);
        assertEquals(1, asked.get());
        assertEquals("Radio one", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void prevAndNextSayThereIsNoPlaylistWhileTheManagerIsStillLoading() throws Exception {
        RadioScreens.managerIsLoading(Radio211398.class);
        start();

        // No rows are laid out while the manager has not answered.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // The reset keeps the prev assertion from passing on the toast that next left behind.
        ShadowToast.reset();
        activity.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowTapPlaysAndTheControlsPauseResumeStepAndStop() throws Exception {
        start();
        assertEquals("Playing 0: Radio one [pause]", playback(activity)); // a fresh screen plays its first station
        // A tap on row 2 plays Song; prev from there gives row 1 and next returns to row 2.
        RadioScreens.tapRow(activity, 2);
        assertEquals("Playing 2: Song [pause]", playback(activity));
        RadioScreens.click(activity, R.id.pause);
        assertEquals("Paused 2: Song [play]", playback(activity));
        RadioScreens.click(activity, R.id.play);
        assertEquals("Playing 2: Song [pause]", playback(activity));
        RadioScreens.click(activity, R.id.prev);
        assertEquals("Playing 1: Radio two [pause]", playback(activity));
        RadioScreens.click(activity, R.id.next);
        assertEquals("Playing 2: Song [pause]", playback(activity));
        RadioScreens.click(activity, R.id.stop);
        // After stop the title part is empty, which leaves two spaces before the button label.
        assertEquals("Stopped 2:  [play]", playback(activity));
    }

    @Test
    public void theServicesErrorIsShownAsTheTitle() throws Exception {
        // The player throws for row 0's URL, so the first play fails during the launch.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("unreachable"));
        start();
        assertEquals("Stopped 0: Unable to play Radio one [play]", playback(activity));
    }
}
