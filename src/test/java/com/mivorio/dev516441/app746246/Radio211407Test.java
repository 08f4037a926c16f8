/*
 * Tests the Radio211407 screen under Robolectric through the RadioScreens rule: its live stream
 * listed first, followed by the stations of its playlist file. The test plays one of the expanded
 * stations and checks the service, the title and the pause button. It then opens Track info on the
 * live stream, waiting on trackInfoTask and idling the main looper before it reads the dialog.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev516441.app746246.RadioScreens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio211407 as Android runs it (RadioScreens), its stations on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio211407Test {

    /**
     * Binds a fresh AudioService for the test and destroys the screens it launched afterwards.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();


    @Test
    public void startsListsItsStationsPlaysOneAndShowsTrackInfoThroughItsListeners() throws Exception {
        radio.start();
        Radio211407 activity = radio.launch(Radio211407.class).get();
        assertEquals("Radio 211407", activity.getTitle().toString());
        // its live stream, then the stations of its playlist file, which the playlist manager expanded
        assertEquals(Arrays.asList("Radio two", "Radio one", "Radio two", "Radio three"), RadioScreens.rows(activity));

        // Row 3 is the third station from the playlist file, "Radio three"; row 0 and row 2 both
        // list "Radio two".
        activity.onItemClick(3);
        RadioScreens.runStartedServices();
        AudioService service = RadioScreens.audioService();
        assertTrue(service.isPlaying());
        // The URI shows the service plays the expanded entry, not the playlist file.
        assertEquals("http://localhost:8000/stream/three", service.getCurrentItem().uri);
        assertEquals("Radio three", text(activity.getWindow().getDecorView(), R.id.track_title));
        // While the service plays, the screen shows pause in place of play.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Track info: the stream's status page (RemoteInfoTask), answered through Radio211407StreamInfoListener
        activity.onContextItemSelected(RadioScreens.contextItem(6, 0));
        // Waits at most 20 seconds for the status lookup; the idle that follows delivers its
        // result and shows the dialog.
        activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        String title = text(info, R.id.title_text);
        // Row 0 is the live stream "Radio two", so the title carries its current tone line.
        assertTrue(title, title.matches("Radio two\\s+\\w+ Tone - [A-G]\\d+"));
        assertEquals(String.join(System.lineSeparator(), "The stream is online", "Listeners: 0 (0 unique)",
                "Peak listeners: 0", "Max listeners: 32", "Bitrate: 128 kbps"),
                text(info, R.id.shoutcast_text));
        assertEquals("A live tone at 523 Hz", text(info, R.id.description_text));
        // The dialog of a stream leaves the artist field hidden, so text() returns null.
        assertNull(text(info, R.id.artist_text));
    }
}
