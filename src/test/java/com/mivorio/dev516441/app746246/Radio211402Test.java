/*
 * Covers the Radio211402 screen under Robolectric: its rows, its options and context menus,
 * shuffle and repeat modes, Track info for a live stream and a file, a status page that cannot be
 * parsed, and the playback controls. Every test launches the screen through start(), which keeps
 * the ActivityController so a test can recreate or tear the screen down. The RadioScreens rule
 * keeps one AudioService bound across relaunches within a test, so playback state outlives a
 * destroyed screen. Context menu actions are picked by group id (4 shares, 6 shows Track info)
 * with the row position as item id.
 */
package com.mivorio.dev516441.app746246;

import static com.mivorio.dev516441.app746246.RadioScreens.contextItem;
import static com.mivorio.dev516441.app746246.RadioScreens.playback;
import static com.mivorio.dev516441.app746246.RadioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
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

/** The Radio211402 screen as Robolectric runs it; its stations point at the stand-in server (LocalRadio). */
@RunWith(RobolectricTestRunner.class)
public class Radio211402Test {
    /**
     * The URL of row 0, the live stream; row 1 is the downloadable file NEWS.
     */
    private static final String TWO = "http://localhost:8000/stream/two";
    private static final String NEWS = "http://localhost:8000/files/news.wav";

    /**
     * Binds a fresh AudioService before each test and destroys the screens it launched after it,
     * in reverse order of launch.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();
    /**
     * Needed to read the preferences file where the screens save the shuffle and repeat modes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Radio211402> controller;

    /**
     * launch also records the controller so the rule can close the screen later, and it runs the
     * services the screen started.
     */
    private Radio211402 start() throws Exception {
        controller = radio.launch(Radio211402.class);
        return controller.get();
    }

    /**
     * Runs the tasks queued on the main thread, such as a finished lookup posting its result back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an entry (group) of a row's context menu. */
    private static void contextMenu(Radio211402 activity, int group, int position) {
        // onContextItemSelected returns true only when the screen handled the entry, so an unknown
        // group fails the test here.
        assertTrue(activity.onContextItemSelected(contextItem(group, position)));
    }

    /** Context menu, Track info: waits for the lookup it starts and returns the dialog then showing. */
    private static Dialog trackInfo(Radio211402 activity, int position) throws Exception {
        // pendingTask is this screen's lookup field; RadioScreens waits on it for up to 20 seconds
        // when it is not null.
        Dialog dialog = RadioScreens.trackInfo(activity, position, () -> activity.pendingTask);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listsItsStationsWithNoRefreshToOffer() throws Exception {
        Radio211402 activity = start();
        assertEquals("Radio 211402", activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // getChildCount counts the row views that are laid out, here both stations.
        assertEquals(2, rows.getChildCount());
        assertEquals("Radio two", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("A short tone to download", text(rows.getChildAt(1), R.id.row_description));
        // no playlist file among its stations: nothing to expand
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        // The refresh entry is left out of the menu.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void sharesTheCurrentOrTheChosenTrack() throws Exception {
        Radio211402 activity = start();
        // clickMenuItem returns whether the activity handled the item; the share action then
        // starts a plain-text ACTION_SEND.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // the first station is the current track once the screen has started (it plays it)
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end are fixed, because the middle is whatever title the live stream
        // currently reports.
        assertTrue(text, text.startsWith("Listening to ") && text.endsWith(" " + TWO));

        // Group 4 on row 1 shares that row rather than the current track, as "Listening to <title>
        // <url>".
        contextMenu(activity, 4, 1);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to News " + NEWS, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        Radio211402 activity = start();
        // Both modes are saved under keys in one file named after AudioActivity.
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", Context.MODE_PRIVATE);
        // From a fresh screen, one shuffle tap turns shuffle on and one repeat tap selects
        // ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // The menu entries set a mode directly instead of cycling through the modes as the
        // indicator taps do.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void tappingTheIndicatorsTurnsShuffleOffAgainAndCyclesRepeat() throws Exception {
        // The helper also checks that the service's playlist takes each mode, not just the saved
        // preference.
        Radio211402 activity = start();
        RadioScreens.tapShuffleTwiceAndRepeatThrice(activity);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsNumbersAndSurvivesARotation() throws Exception {
        // Only this test and the one with a bad status page need an HTTP answer: the server here,
        // a proxy there.
        radio.start();
        Radio211402 activity = start();
        Dialog dialog = trackInfo(activity, 0);
        String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.matches("Radio two\\s+\\w+ Tone - [A-G]\\d+"));
        String numbers = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(numbers, numbers.matches("The stream is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Max listeners: 32\\s+Bitrate: 128 kbps"));
        assertEquals("A live tone at 523 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));

        // recreate runs the full teardown with saved state and builds a new activity; idle lets
        // any work it posted run.
        controller.recreate();
        idle();
        Radio211402 rotated = controller.get();
        // The saved state carries the flag that the Track info dialog was showing.
        assertTrue(rotated.showingTrackInfo);
        // Android's restoreManagedDialogs shows the saved dialog again (onCreateDialog, onPrepareDialog);
        // Robolectric's ShadowActivity keeps its own dialogs and leaves that out
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The dialog shown again belongs to the new activity, rebuilt with the same title and
        // numbers.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals(title, text(restored.getWindow().getDecorView(), R.id.title_text));
        assertEquals(numbers, text(restored.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The tags are registered before launch so that they are there when the lookup reads this
        // source.
        DataSource news = DataSource.toDataSource(NEWS);
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Radio211402 activity = start();
        View info = trackInfo(activity, 1).getWindow().getDecorView();
        assertEquals("News", text(info, R.id.title_text));
        assertEquals("Tone Band", text(info, R.id.artist_text));
        assertEquals("Sines", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short tone to download", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        // After this call every HTTP request reaches a local server that answers any path with an
        // HTML page instead of a status line; the counter counts those requests.
        AtomicInteger asked = radio.proxyToBadStatusPages();
        Radio211402 activity = start();

        // Track info on row 0, the live stream, whose status lookup now gets the HTML page and
        // fails.
        contextMenu(activity, 6, 0);
        // After the wait, idle delivers the failure on the main thread, which records the stream
        // URL in lastBadUrl.
        activity.pendingTask.get(20, TimeUnit.SECONDS);
        idle();
        assertEquals(TWO, activity.lastBadUrl);
        assertEquals(1, asked.get());

        // the progress dialog stays up after the failure; the user cancels it and asks again
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // The same URL matches lastBadUrl, so no lookup is started: pendingTask stays null and the
        // server is not asked again.
        contextMenu(activity, 6, 0);
        assertNull(activity.pendingTask);
        idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(1, asked.get());
        assertEquals("Radio two", text(info, R.id.title_text));
        // With no status numbers, the dialog shows just the station title and hides the stream
        // block.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void withoutAPlaylistNextSaysSo() throws Exception {
        // the manager is still loading the playlist (its persisted status)
        RadioScreens.managerIsLoading(Radio211402.class);
        // The screen starts with the manager's saved LOADING status, so it lists no rows.
        Radio211402 activity = start();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        // With no playlist, the next button only shows a toast.
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowTapPlaysAndTheControlsPauseResumeStepAndStop() throws Exception {
        Radio211402 activity = start();
        // The format is "state index: title [button shown]": this screen plays row 0 as soon as it
        // starts.
        assertEquals("Playing 0: Radio two [pause]", playback(activity)); // a fresh screen plays its first station
        RadioScreens.tapRow(activity, 1);
        assertEquals("Playing 1: News [pause]", playback(activity));
        // click also runs the commands the tap sent, so the service state is current when it is
        // read.
        RadioScreens.click(activity, R.id.pause);
        assertEquals("Paused 1: News [play]", playback(activity));
        RadioScreens.click(activity, R.id.play);
        assertEquals("Playing 1: News [pause]", playback(activity));
        RadioScreens.click(activity, R.id.prev);
        assertEquals("Playing 0: Radio two [pause]", playback(activity));
        RadioScreens.click(activity, R.id.next);
        assertEquals("Playing 1: News [pause]", playback(activity));
        RadioScreens.click(activity, R.id.stop);
        // Stop keeps the index at 1 but clears the title and shows the play button again.
        assertEquals("Stopped 1:  [play]", playback(activity));
    }

    @Test
    public void openingTheScreenAgainFromTheLauncherLeavesWhatPlaysAlone() throws Exception {
        Radio211402 activity = start();
        RadioScreens.tapRow(activity, 1);
        assertEquals("Playing 1: News [pause]", playback(activity));
        // The screen is destroyed, but the service bound by the rule keeps playing.
        controller.pause().stop().destroy();

        // A new controller and a new screen: the screen takes the service's state and does not
        // restart row 0.
        assertEquals("Playing 1: News [pause]", playback(start()));
        RadioScreens.click(controller.get(), R.id.pause);
        controller.pause().stop().destroy();
        // A pause made in the second screen also outlasts its teardown.
        assertEquals("Paused 1: News [play]", playback(start()));
    }

    @Test
    public void theServicesErrorIsShownAsTheTitle() throws Exception {
        // Setting TWO as the player's source now throws, so the first station cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("unreachable"));
        // The service stops, and the screen shows its error in place of the track title.
        assertEquals("Stopped 0: Unable to play Radio two [play]", playback(start()));
    }
}
