/*
 * Tests the Radio211406 screen under Robolectric through the RadioScreens rule. One test checks
 * its rows, stopping and playing the first station, and the Track info of that live stream. That
 * dialog must be rebuilt with the same title and numbers after a recreate. The other test opens
 * Track info on the asset row, whose lookup needs no server. Both read the dialog through a helper
 * that also checks it is showing.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev516441.app746246.RadioScreens.text;

import android.app.Dialog;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Radio211406 as Android runs it (RadioScreens), its live station on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio211406Test {
    /**
     * Binds a fresh AudioService per test and destroys the screens it launched afterwards.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();

    /** Context menu "Track info" on a row: waits for the lookup it starts and returns the dialog shown. */
    private static Dialog trackInfo(Radio211406 activity, int position) throws Exception {
        // RadioScreens waits on trackInfoTask only if this selection left one set, then idles
        // before taking the latest dialog.
        Dialog dialog = RadioScreens.trackInfo(activity, position, () -> activity.trackInfoTask);
        assertTrue(dialog.isShowing());
        return dialog;
    }


    @Test
    public void startsListsItsStationsPlaysOneAndShowsTheStreamsNumbersAcrossARotation() throws Exception {
        // The live row's status lookup needs the server, so it starts before launch.
        radio.start();
        ActivityController<Radio211406> controller = radio.launch(Radio211406.class);
        Radio211406 activity = controller.get();
        assertEquals("Radio 211406", activity.getTitle().toString());
        assertEquals(Arrays.asList("Radio three", "Chime"), RadioScreens.rows(activity));

        // Stop first, because the screen is already playing row 0; the play tap that follows plays
        // row 0 again.
        activity.findViewById(R.id.stop).performClick(); // it plays its first station once started
        RadioScreens.runStartedServices();
        // Each click only queues a command, which runStartedServices passes to the service.
        assertTrue(RadioScreens.audioService().isStopped());
        activity.findViewById(R.id.play).performClick();
        RadioScreens.runStartedServices();
        assertTrue(RadioScreens.audioService().isPlaying());
        assertEquals("Radio three", RadioScreens.audioService().getCurrentItem().title);

        // Row 0 is the live station "Radio three".
        Dialog dialog = trackInfo(activity, 0); // Radio211406StreamInfoListener, then showTrackInfo
        String title = text(dialog, R.id.title_text);
        // The title holds the station name, a blank line, then the stream's current title, which
        // can vary.
        assertTrue(title, title.startsWith("Radio three\n\n"));
        String numbers = text(dialog, R.id.shoutcast_text);
        // Only the ends are fixed, because the listener counts in between depend on the server.
        assertTrue(numbers, numbers.startsWith("The stream is online\nListeners: ") && numbers.endsWith("Bitrate: 128 kbps"));
        assertEquals("A live tone at 659 Hz", text(dialog, R.id.description_text));

        // recreate builds a new activity from saved state; the dialog has to be rebuilt from that
        // state.
        Radio211406 rotated = controller.recreate().get();
        // Robolectric restores no managed dialog: show it as Android's restore does
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(numbers, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        // The server is not started: only the asset row, which comes with the app, is looked up.
        Radio211406 activity = radio.launch(Radio211406.class).get();
        Dialog dialog = trackInfo(activity, 1); // AssetTrackInfoTask, then Radio211406TrackInfoListener
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A tone that comes with the app", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // trackInfoTask is null once the asset's dialog is shown.
        assertNull(activity.trackInfoTask);
    }
}
