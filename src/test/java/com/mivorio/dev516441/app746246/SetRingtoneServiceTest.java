/*
 * Tests SetRingtoneService by building the service with Robolectric and calling onHandleIntent
 * directly with an item, a folder and a ringtone type. It captures the one local broadcast the
 * service sends, either RINGTONE_SET or ERROR. The bytes the service writes go to the Robolectric
 * content resolver, which collects them in written at ENTRY. The test then checks the insert's
 * columns and the default ringtone URI. The audio cache map is registered as null before and after
 * each test, so a map set by one test is not seen by the next.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names; set strips it off, so
     * "…SetRingtoneService.RINGTONE_SET" comes back as "RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev516441.app746246.SetRingtoneService.";
    /** The entry Robolectric's content resolver gives the first insert */
    private static final Uri ENTRY = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");

    @Rule
    public final LocalRadio radio = new LocalRadio();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // Storage starts mounted in every test; only the last error case switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter that lacks a category the broadcast carries rejects that broadcast, so the
        // default category is added here to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        shadowOf(app.getContentResolver()).registerOutputStream(ENTRY, written);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Cleared first, so the count of exactly one below covers only this call.
        received.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The service has already run synchronously. Idling delivers the local broadcast it queued
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        String action = received.get(0).getAction();
        // Gives the error message for an ERROR broadcast and the action suffix otherwise, so one
        // string from set covers both outcomes.
        return action.endsWith("ERROR")
                ? received.get(0).getStringExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE")
                : action.substring(P.length());
    }

    private ContentValues inserted() {
        // Only the first insert is read, and it matches ENTRY, the URI Robolectric gives the first
        // insert.
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }

    private static byte[] read(InputStream in) throws Exception {
        // The try block closes the stream after it has read all of it.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        assertEquals("RINGTONE_SET",
                set(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET_FILE), RingtoneManager.TYPE_RINGTONE));
        assertEquals(ENTRY, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(read(app.getAssets().open("chime.wav")), written.toByteArray());
        // Asks the service to place an asset under the Ringtones directory, keep the item's title
        // and mark it as a ringtone.
        assertEquals(Environment.DIRECTORY_RINGTONES, inserted().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Chime", inserted().getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(Boolean.TRUE, inserted().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void remoteFileIsFetchedAndBecomesTheDefaultAlarm() throws Exception {
        radio.start();
        String uri = "http://localhost:8000/files/wake.wav";
        assertEquals("RINGTONE_SET", set(new AudioItem(uri, "Wake", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM));
        assertEquals(ENTRY, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Fetching the URL again gives the same bytes, since the server derives the tone from the
        // path's hash and defaults to 2 seconds.
        assertArrayEquals(read(new URL(uri).openStream()), written.toByteArray());
        assertEquals(Environment.DIRECTORY_ALARMS, inserted().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name is expected to be the last segment of the URL.
        assertEquals("wake.wav", inserted().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void downloadedFileIsTakenFromTheAudioCache() throws Exception {
        // no server runs: the file must come from the cache
        File file = File.createTempFile("cached", ".wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        String uri = "http://localhost:8000/files/cached.wav";
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(uri, file.getAbsolutePath());
        map.setDownloaded(uri, true);
        // The map marks the URL as downloaded and points it at the temporary file. The three bytes
        // written there must be what reaches the content resolver.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        assertEquals("RINGTONE_SET", set(new AudioItem(uri, "Cached", "", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
        assertEquals(ENTRY, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Runs only if every assertion passed; otherwise the temporary file is left behind.
        file.delete();
    }

    @Test
    public void liveStreamsMissingFilesAndNoStorageAreErrors() {
        assertEquals("A live stream cannot be set as the ringtone", set(new AudioItem("http://localhost:8000/stream/jazz",
                "Jazz", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE));
        // Error messages name the type being set: "alarm sound" here and "notification sound"
        // below.
        assertEquals("Unable to set the alarm sound: missing.wav", set(new AudioItem("missing.wav", "Missing", "",
                AudioItem.TrackType.ASSET_FILE), RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("Unable to set the notification sound: there is no external storage", set(new AudioItem("chime.wav",
                "Chime", "", AudioItem.TrackType.ASSET_FILE), RingtoneManager.TYPE_NOTIFICATION));
        // The failed alarm case before this must not have set a default alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
