/*
 * Drives Radio211399 under Robolectric against the local radio server. Its five-row list holds a
 * Chime asset and stations from an expanded .m3u. The tests check loading, saving and refreshing
 * that list, sharing, the shuffle and repeat preferences, the track info dialogs and the playback
 * controls. setUp starts the server, and launch() builds a fresh screen through the rule on every
 * call and keeps no fields, so each test holds its own activity or controller. Static helpers read
 * the mode preferences, wait on a screen's currentTask for track info and find a port with nothing
 * listening.
 */
package com.mivorio.dev516441.app746246;

import static com.mivorio.dev516441.app746246.RadioScreens.contextItem;
import static com.mivorio.dev516441.app746246.RadioScreens.playback;
import static com.mivorio.dev516441.app746246.RadioScreens.rows;
import static com.mivorio.dev516441.app746246.RadioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio211399 as Robolectric runs it, its stations on the stand-in server (a .m3u among them). */
@RunWith(RobolectricTestRunner.class)
public class Radio211399Test {
    /**
     * The URL of row 0, used by share, the bad-status check and the player error.
     */
    private static final String THREE = "http://localhost:8000/stream/three";

    @Rule
    public RadioScreens radio = new RadioScreens();

    @Before
    public void setUp() throws Exception {
        radio.start();
    }

    /** Creates the screen as Android does and runs the playlist manager it starts. */
    private Radio211399 launch() throws Exception {
        // Each call creates a new activity and drops the controller, so a test that needs recreate
        // calls radio.launch itself.
        return radio.launch(Radio211399.class).get();
    }

    /**
     * The same preferences file and keys as the other radio screens' tests.
     */
    private static SharedPreferences modes(Context context) {
        return context.getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Context menu -> Track info on a row; waits for the lookup and returns the dialog shown. */
    private static Dialog trackInfo(Radio211399 activity, int position) throws Exception {
        // The method is static, so it takes the activity; the lambda reads that activity's
        // currentTask when it is called.
        return RadioScreens.trackInfo(activity, position, () -> activity.currentTask);
    }

    private static int closedPort() throws Exception {
        // Binding port 0 picks a free port, and closing the socket when the try ends leaves
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startsWithTheM3uExpandedAndALaterStartLoadsTheSavedList() throws Exception {
        Radio211399 activity = launch();
        assertEquals("Radio 211399", activity.getSupportActionBar().getTitle());
        // Radio three appears twice, as row 0 and again as row 4 from the expanded .m3u; the list
        // keeps duplicates.
        List<String> stations = List.of("Radio three", "Chime", "Radio one", "Radio two", "Radio three");
        assertEquals(stations, rows(activity));

        radio.proxyTo(closedPort()); // no server now: only the saved file can give the list
        // A second launch gets the same five rows while requests fail, so the first launch must
        // have saved the expanded list.
        assertEquals(stations, rows(launch()));
    }

    @Test
    public void refreshExpandsTheM3uOfASavedListAgain() throws Exception {
        // A two-row list saved under the name the screen loads; nothing in it has been expanded
        // yet.
        Playlist saved = new Playlist.PlaylistBuilder("Radio211399/radio_playlist_746246_516441_211399", null)
                .addTracks(new String[] {THREE, "chime.wav"}, new String[] {"Radio three", "Chime"},
                        new String[] {"", ""}, new String[] {"LIVE_STREAM", "ASSET_FILE"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio211399_playlist.json");
        Radio211399 activity = launch();
        // The launch shows the saved two rows as they are.
        assertEquals(List.of("Radio three", "Chime"), rows(activity));

        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // Runs the playlist manager that refresh started.
        RadioScreens.runStartedServices();
        // The refresh adds Radio one, Radio two and Radio three after the two saved rows.
        assertEquals(List.of("Radio three", "Chime", "Radio one", "Radio two", "Radio three"), rows(activity));
    }

    @Test
    public void sharesTheCurrentStationOrTheChosenRow() throws Exception {
        Radio211399 activity = launch(); // the first start plays the first station
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The menu share uses row 0, the station that the first launch plays.
        assertEquals("Listening to Radio three " + THREE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is an asset, so its share text has the title and no URL.
        activity.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        Radio211399 activity = launch();
        // One tap on each indicator stores a new mode and shows a toast, and the menu then sets a
        // mode directly.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes(activity).getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes(activity).getString("PLAYLIST_MODE", null));

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes(activity).getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes(activity).getString("REPEAT_MODE", null));
        // repeat_mode_off stores OFF.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", modes(activity).getString("REPEAT_MODE", null));
    }

    @Test
    public void tappingTheIndicatorsTurnsShuffleOffAgainAndCyclesRepeat() throws Exception {
        Radio211399 activity = launch();
        RadioScreens.tapShuffleTwiceAndRepeatThrice(activity);
    }

    @Test
    public void trackInfoShowsTheStreamsNumbersAndSurvivesARotation() throws Exception {
        // The controller is kept because this test recreates the screen.
        ActivityController<Radio211399> screen = radio.launch(Radio211399.class);
        Dialog dialog = trackInfo(screen.get(), 0);
        // A finished lookup shows an AlertDialog; the bad-status test gets a progress dialog,
        // which is not one.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The title is "Radio three" followed by a blank line, then the current song.
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).startsWith("Radio three\n\n"));
        String numbers = text(dialog, R.id.shoutcast_text);
        // Only the start and end of the status text are fixed here; the listener counts in between
        // are not checked.
        assertTrue(numbers, numbers.startsWith("The stream is online\nListeners: "));
        assertTrue(numbers, numbers.endsWith("Bitrate: 128 kbps"));

        Radio211399 rotated = screen.recreate().get();
        // showingTrackInfo survives the recreate, which marks that the dialog was up.
        assertTrue(rotated.showingTrackInfo);
        // Robolectric keeps managed dialogs to itself and restores none: show it as Android's restore does
        rotated.showDialog(2);
        // The dialog opened by showDialog(2) must be a new, showing instance with the same numbers
        // as before.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(numbers, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        // Row 1 is the Chime asset, so its dialog has a title and description and no stream
        // numbers.
        Dialog dialog = trackInfo(launch(), 1);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A tone that comes with the app", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBadStatusPageIsNotAskedForAgain() throws Exception {
        Radio211399 activity = launch();
        // Status pages go bad only after launch, so loading the list is not affected.
        AtomicInteger asked = radio.proxyToBadStatusPages();

        Dialog progress = trackInfo(activity, 0);
        // This is the progress dialog that the failed lookup leaves open, not the AlertDialog of a
        // finished one.
        assertFalse(progress instanceof AlertDialog);
        assertEquals(THREE, activity.lastBadUrl);
        progress.cancel(); // the listener gives up waiting
        // Runs the cancel's callbacks before the second lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = trackInfo(activity, 0);
        // The second lookup makes no request, and its dialog shows the title only.
        assertEquals(1, asked.get());
        assertEquals("Radio three", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void prevAndNextWithoutAPlaylistSaySo() throws Exception {
        RadioScreens.managerIsLoading(Radio211399.class); // its list is not loaded yet
        Radio211399 activity = launch();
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
        Radio211399 activity = launch();
        assertEquals("Playing 0: Radio three [pause]", playback(activity)); // a fresh screen plays its first station
        // A tap on row 1 plays Chime; next gives row 2 (Radio one) and prev returns to row 1.
        RadioScreens.tapRow(activity, 1);
        assertEquals("Playing 1: Chime [pause]", playback(activity));
        RadioScreens.click(activity, R.id.pause);
        assertEquals("Paused 1: Chime [play]", playback(activity));
        RadioScreens.click(activity, R.id.play);
        assertEquals("Playing 1: Chime [pause]", playback(activity));
        RadioScreens.click(activity, R.id.next);
        assertEquals("Playing 2: Radio one [pause]", playback(activity));
        RadioScreens.click(activity, R.id.prev);
        assertEquals("Playing 1: Chime [pause]", playback(activity));
        RadioScreens.click(activity, R.id.stop);
        // After stop the title part is empty, which leaves two spaces before the button label.
        assertEquals("Stopped 1:  [play]", playback(activity));
    }

    @Test
    public void theServicesErrorIsShownAsTheTitle() throws Exception {
        // The player throws for row 0's URL, so the first play fails during the launch and its
        // message becomes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(THREE), new IOException("unreachable"));
        assertEquals("Stopped 0: Unable to play Radio three [play]", playback(launch()));
    }
}
