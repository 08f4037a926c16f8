/*
 * Drives the Radio211401 screen under Robolectric through the RadioScreens rule. setUp starts the
 * local server and launches the screen before each test. The first test checks the rows, playback
 * through the bound AudioService and the Track info dialog of the live stream. The second test
 * checks the Track info dialog of a downloadable file. Track info goes through
 * RadioScreens.trackInfo, which waits on the screen's trackInfoTask field before it reads the
 * latest dialog.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev516441.app746246.RadioScreens.text;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio211401 as Android runs it (RadioScreens), its stations on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio211401Test {

    /**
     * Its before() binds a fresh AudioService, and its after() destroys every screen that launch
     * registered, so no playback state carries over between tests.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();
    private Radio211401 activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before launch because launch already runs the services the new
        // screen starts.
        radio.start();
        activity = radio.launch(Radio211401.class).get();
    }

    /** Context menu "Track info" on a row: waits for the lookup it starts, returns the dialog shown. */
    private Dialog trackInfo(int position) throws Exception {
        // The supplier is read only after the menu item has been handled, so it yields the task
        // this selection started; a null task means there is nothing to wait for.
        return RadioScreens.trackInfo(activity, position, () -> activity.trackInfoTask);
    }


    @Test
    public void startsListsItsStationsPlaysOneAndShowsTheNumbersOfALiveStream() throws Exception {
        assertEquals("Radio 211401", activity.getTitle().toString());
        assertEquals(Arrays.asList("Radio one", "Morning"), RadioScreens.rows(activity));

        // The click only queues a start of AudioService; nothing plays until runStartedServices
        // hands that intent to onStartCommand.
        activity.onItemClick(1);
        RadioScreens.runStartedServices();
        assertTrue(RadioScreens.audioService().isPlaying());
        assertEquals("Morning", RadioScreens.audioService().getCurrentItem().title);
        assertEquals("Morning", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Row 0 is the live stream while row 1 is what plays, so the dialog describes the chosen
        // row, not the current track.
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The expected title is the station name, whitespace, then a tone line such as "Sine Tone
        // - A4"; the regex allows any note A to G.
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).matches("Radio one\\s+\\w+ Tone - [A-G]\\d+"));
        assertEquals(String.join(System.lineSeparator(), "The stream is online", "Listeners: 0 (0 unique)",
                "Peak listeners: 0", "Max listeners: 32", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("A live tone at 440 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The shadow retriever matches tags by data source, so this URL must equal the row's URL
        // exactly.
        DataSource morning = DataSource.toDataSource("http://localhost:8000/files/morning.wav");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog dialog = trackInfo(1);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        // No album was registered, so album_text stays hidden and text() returns null, as it does
        // for the stream block of a file.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone to download", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }
}
