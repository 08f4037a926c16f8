/*
 * Checks that AssetTrackInfoTask and ArtworkTask pass the tags a MediaMetadataRetriever reads to
 * the InfoListener. Robolectric's ShadowMediaMetadataRetriever is primed with metadata keyed by
 * DataSource, so no real audio data or network is needed. Each task runs as an AsyncTask. finish
 * waits for its background work and then drains the main looper, so the listener has been called
 * before the assertions read its fields.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetTrackInfoTask and ArtworkTask: the tags the host's MediaMetadataRetriever reads, to the InfoListener. */
@RunWith(RobolectricTestRunner.class)
public class MediaTrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackInfo info;
    /**
     * Counts listener calls, so a delivered null can be told apart from no call at all.
     */
    private int calls;

    private final InfoListener listener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
            calls++;
        }
    };

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException after 20 seconds instead of letting a stuck task hang the test.
        task.get(20, TimeUnit.SECONDS);
        // Runs whatever the task posted to the main thread, where the listener is expected to be
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the four tags for one data source; the shadow returns them only to a retriever
     * whose data source equals this one.
     */
    private static void tag(DataSource source, String artist, String album, String year, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    @Test
    public void assetTrackInfoTaskReadsTheTagsOfTheAssetFile() throws Exception {
        File file = folder.newFile("track.wav");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The asset descriptor covers 44 bytes from offset 0 of an empty temporary file; its
        // contents do not matter because the shadow supplies the tags.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 44);
        // The DataSource uses the same descriptor, offset 0 and length 44 as the asset, so it
        // equals the source the retriever gets from afd.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, 44), "Tone Band", "Sines", "2019", "Test");

        finish(new AssetTrackInfoTask(listener).execute(afd));

        assertEquals("Tone Band", info.artist);
        assertEquals("Sines", info.album);
        assertEquals("2019", info.year);
        assertEquals("Test", info.genre);
    }

    @Test
    public void artworkTaskReadsTheTagsOfTheRemoteFileOrGivesNull() throws Exception {
        String url = "http://localhost/files/song.wav";
        // No server is involved: the shadow answers for this URL string.
        tag(DataSource.toDataSource(url), "Radio Band", "Waves", "2021", "Pop");

        finish(new ArtworkTask(listener).execute(url));

        assertEquals("Radio Band", info.artist);
        assertEquals("Waves", info.album);
        assertEquals("2021", info.year);
        assertEquals("Pop", info.genre);

        String unreadable = "http://localhost/files/broken.wav";
        // Setting this URL as a data source now throws IllegalArgumentException, and the task is
        // expected to report null rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        finish(new ArtworkTask(listener).execute(unreadable));
        assertNull(info);
        // A second call together with a null info shows the failure was still reported to the
        // listener.
        assertEquals(2, calls);
    }
}
