/*
 * Tests the Radio211404 screen under Robolectric through the RadioScreens rule. One test launches
 * it with the local server running and checks its four rows, playback of a tapped row, and the
 * Track info of that live stream. The other checks the Track info of a file, where this screen's
 * third tag field holds the genre. Each test launches its own screen after starting the server.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev516441.app746246.RadioScreens.text;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio211404 as Android runs it (RadioScreens), its stations on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio211404Test {

    /**
     * Binds a fresh AudioService for each test and destroys the launched screens afterwards.
     */
    @Rule
    public final RadioScreens radio = new RadioScreens();

    /** Context menu "Track info" on a row: waits for its lookup and returns the dialog it shows. */
    private static Dialog trackInfo(Radio211404 activity, int position) throws Exception {
        // trackInfoTask is read after the selection, so it is the lookup this row started, or null
        // if none.
        return RadioScreens.trackInfo(activity, position, () -> activity.trackInfoTask);
    }


    @Test
    public void startsListsItsStationsPlaysOneAndShowsItsStreamInfo() throws Exception {
        // The server must run before launch, which already runs the services the screen starts.
        radio.start();
        Radio211404 activity = radio.launch(Radio211404.class).get();
        assertEquals("Radio 211404", activity.getTitle().toString());
        assertEquals(Arrays.asList("Radio one", "Radio two", "Radio three", "Evening"), RadioScreens.rows(activity));

        // Row 1 is "Radio two"; the queued start reaches AudioService only through
        // runStartedServices.
        activity.onItemClick(1);
        RadioScreens.runStartedServices();
        assertTrue(RadioScreens.audioService().isPlaying());
        assertEquals("Radio two", RadioScreens.audioService().getCurrentItem().title);

        // Track info on the row that plays: a status lookup on a live stream.
        Dialog dialog = trackInfo(activity, 1);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).matches("Radio two\\s+\\w+ Tone - [A-G]\\d+"));
        assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).startsWith("The stream is online"));
        // For this stream the description differs from the station's own live tone description.
        assertEquals("The stations of the local radio server", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsWithTheGenre() throws Exception {
        // Row 3, the only file among this screen's rows.
        DataSource evening = DataSource.toDataSource("http://localhost:8000/files/evening.wav");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // The tags are registered before launch so the file's lookup finds them.
        radio.start();
        Radio211404 activity = radio.launch(Radio211404.class).get();

        // The dialog then shows the three tags registered above; none of the stream numbers apply.
        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Evening", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Sines", text(dialog, R.id.album_text));
        assertEquals("Ambient", text(dialog, R.id.year_text)); // this screen's third field is the genre
        // The heading is relabelled along with the field, so the dialog reads "Genre".
        assertEquals("Genre", text(dialog, R.id.year_heading));
        assertEquals("A short tone to download", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }
}
