/*
 * Exercises AudioCacheService and its workers (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) under Robolectric against a local RadioServer. Each test sends requests
 * through onStartCommand or the service's methods, picks the intent each one started from the
 * application's started-service queue, and runs it on a freshly created worker's onHandleIntent by
 * hand. Local broadcasts are collected in received, and the main looper is idled so that they
 * arrive. setUp clears the static shared cache map and tearDown destroys the service and stops the
 * server, so no cache state leaks from one test into the next.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every action and extra the tests build or look for is this prefix plus its short name.
     */
    private static final String P = "com.mivorio.dev516441.app746246.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every local broadcast in the order it arrived. Tests clear it when only later
     * broadcasts matter.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private RadioServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private CountDownLatch saving;
    private CountDownLatch resume;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, so downloads into the external music folder can go
        // ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the server take any free port; url() reads the chosen one back.
        server = RadioServer.start(0);
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying CATEGORY_DEFAULT would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.CANCELLED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.ERROR", "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The cache map is static and shared, so it is cleared here to keep an earlier test's
        // entries from leaking in.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The service is only created, not started; each test delivers its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * Runs the tasks posted to the main looper, which is where local broadcasts and service
     * callbacks are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the looper each time so
     * main-thread work keeps up with worker threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next started service of that class, skipping others */
    private Intent started(Class<?> service) {
        // getNextStartedService removes each intent it returns, so services of other classes
        // skipped here are gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) found.add(intent);
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = all(action);
        // Fails with the action's name if no such broadcast arrived, so last never hands back
        // null.
        assertFalse(action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private static FileDownloader downloader() {
        // Each call gives a new, created but unstarted FileDownloader, so no job state carries
        // over between calls.
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    private Intent downloadRequest(String uri, PendingIntent autoPlay) {
        // AUTOPLAY is true exactly when a PendingIntent is given.
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(P + "extra.AUTOPLAY", autoPlay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
    }

    /** AudioCache.action.DOWNLOAD, then the FileDownloader it starts; returns the AudioCache DOWNLOADED path */
    private String download(String uri, PendingIntent autoPlay) {
        cache.onStartCommand(downloadRequest(uri, autoPlay), 0, 1);
        // The download runs synchronously on the test thread, on the intent AudioCacheService
        // started.
        downloader().onHandleIntent(started(FileDownloader.class));
        idle();
        // Gives null when no DOWNLOADED broadcast arrived, which is how a failed download shows.
        return all("AudioCache.broadcast.DOWNLOADED").isEmpty() ? null
                : last("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
    }

    private static byte[] fetch(String uri) throws Exception {
        // Reads the server's bytes directly, to compare against what the cache wrote.
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    private boolean played() {
        // The auto-play PendingIntent sends an ordinary broadcast, so it shows up in the
        // application's broadcasts and not in received.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) return true;
        }
        return false;
    }

    /** Where a save opens its temporary file: waits there until the test resumes it */
    private File holdSave(File file) {
        // Signals that the save has reached its temporary file, then blocks the worker until the
        // test counts resume down.
        saving.countDown();
        try {
            resume.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Runs the job on a worker thread; while it saves, sends the service the cancel and destroys it, as
     * the cancel's stopSelf does. Returns what the job threw. */
    private Throwable cancelWhileSaving(ServiceController<?> service, Runnable job, Intent cancel) throws Exception {
        // New latches on each call, so a second use in the same test does not find them already at
        // zero.
        saving = new CountDownLatch(1);
        resume = new CountDownLatch(1);
        // The array lets the lambda hand back whatever the job threw.
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        // The cancel is sent only once the worker is inside the save, so it interrupts a save in
        // progress.
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        service.get().onStartCommand(cancel, 0, 2);
        service.destroy();
        // Lets the held save carry on only after the service has taken the cancel and been
        // destroyed.
        resume.countDown();
        worker.join(10000);
        // A worker still alive after ten seconds means the cancelled save hung.
        assertFalse(worker.isAlive());
        idle();
        return thrown[0];
    }

    @Test
    public void downloadsAndAutoPlaysThenAnswersFromTheCache() throws Exception {
        String uri = url("/files/song.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        String path = download(uri, play);

        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(FROM_URI));
        // Exactly two progress broadcasts are expected for this small file.
        assertEquals(2, all("FileDownloader.broadcast.PROGRESS").size()); // start and end
        long total = last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0);
        // The final progress equals the total, so the whole file arrived.
        assertEquals(total, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertArrayEquals(fetch(uri), Files.readAllBytes(new File(path).toPath()));
        assertEquals(total, new File(path).length());
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.getCacheItem(uri).downloaded);
        assertTrue(played());
        // The foreground notification used while downloading is taken down when the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Both lists are cleared so the assertions below see only the second request's effects.
        received.clear();
        shadowOf(app).clearBroadcastIntents();
        cache.onStartCommand(downloadRequest(uri, play), 0, 2);
        idle();

        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // An item already cached starts no FileDownloader, yet still auto-plays.
        assertNull(started(FileDownloader.class));
        assertTrue(played());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/files/song.wav");
        String path = download(uri, null);
        assertTrue(new File(path).exists());

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 2);
        // Deletion completes asynchronously, so the test polls for its broadcast.
        await(() -> !all("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void failedDownloadsBroadcastTheirError() {
        // Pairs a path with the prefix its error message must have: a missing file gives HTTP 404,
        // and the status page is rejected for its content type.
        String[][] cases = {{"/files/missing.mp3", "HTTP 404"}, {"/7.html", "Unacceptable content-type."}};
        for (String[] failure : cases) {
            received.clear();
            String uri = url(failure[0]);

            assertNull(download(uri, null));

            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith(failure[1]));
            // A failed item stays in the map with state ERROR rather than being dropped.
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsUri() {
        String uri = url("/files/song.wav");
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        assertTrue(folder.isDirectory());

        // When TO_PATH names a folder, the file inside it takes the last segment of the URI, here
        // "song.wav".
        downloader().onHandleIntent(new Intent().putExtra(FROM_URI, uri).putExtra(TO_PATH, folder.getPath()));
        idle();

        File file = new File(folder, "song.wav");
        assertEquals(file.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(file.isFile());
    }

    @Test
    public void requestsWithoutExtrasBroadcastAnError() {
        // Each of the three workers, handed an intent with none of its extras, must send exactly
        // one error broadcast of its own.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(new Intent(app, AudioCacheSaver.class));
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(
                new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class));
        downloader().onHandleIntent(new Intent(app, FileDownloader.class));
        idle();

        assertEquals(1, all("AudioCacheSaver.broadcast.ERROR").size());
        assertEquals(1, all("AudioCacheUpdater.broadcast.ERROR").size());
        assertEquals(1, all("FileDownloader.broadcast.ERROR").size());
    }

    @Test
    public void cancelStopsARunningDownloadOnce() throws Exception {
        // The stream never ends, so the download finishes only through cancellation.
        String uri = url("/stream/one"); // endless
        cache.downloadAudio(uri);
        Intent job = started(FileDownloader.class);
        FileDownloader downloader = downloader();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));

        // The server's stream handler counts its listener under the server's lock: holding it keeps the
        // download waiting for its response.
        synchronized (server) {
            worker.start();
            // Cancels only once the downloader has a progress listener and the item reads
            // DOWNLOADING, so a running transfer is what gets cancelled.
            await(() -> downloader.progressListener != null
                    && cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            cache.cancelDownload(uri);
            // cancelDownload starts another FileDownloader intent carrying the cancel.
            Intent cancel = started(FileDownloader.class);
            downloader.onStartCommand(cancel, 0, 2);
            downloader.onHandleIntent(cancel); // as the service's queue hands it on
        }
        worker.join(10000);
        assertFalse(worker.isAlive());
        idle();

        // Exactly one CANCELLED broadcast, with no ERROR or DOWNLOADED, shows the cancel ended the
        // job once and was not also reported as a failure.
        assertEquals(1, all("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertTrue(all("AudioCache.broadcast.ERROR").isEmpty());
        assertTrue(all("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackAfterARestart() throws Exception {
        String uri = url("/files/song.wav");
        cache.selectFile("audio_cache.dat");
        String path = download(uri, null);
        // A successful download starts an AudioCacheSaver to write the selected cache file.
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        idle();
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();
        // Destroying the service and clearing the static map stands in for a process restart, so
        // the entry can only come back from the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService restarted = controller.get();
        restarted.selectFile("audio_cache.dat");
        // Selecting the file starts an AudioCacheLoader, which is run by hand to read it back.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
        idle();

        assertEquals("audio_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(restarted.isInCache(uri));
        assertEquals(path, restarted.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
    }

    @Test
    public void cancelToTheSaverIsNoSaveRequest() throws Exception {
        cache.selectFile("audio_cache.dat");
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Intent save = started(AudioCacheSaver.class);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();

        // The cancel is delivered before the save, so it has no save to stop, and the save after
        // it must still finish with SAVED and no errors.
        saver.withIntent(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class)).startCommand(0, 1);
        saver.withIntent(save).startCommand(0, 2); // the service's worker takes its requests in turn
        await(() -> !all("AudioCache.broadcast.SAVED").isEmpty());

        assertTrue(all("AudioCacheSaver.broadcast.ERROR").isEmpty());
        assertTrue(all("AudioCache.broadcast.ERROR").isEmpty());
        saver.destroy();
    }

    @Test
    public void cancelDuringASaveIsReportedAsCancelled() throws Exception {
        cache.selectFile("audio_cache.dat");
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Intent save = started(AudioCacheSaver.class);
        // The subclass holds the save in getFileStreamPath, at the moment the temporary file is
        // opened.
        ServiceController<AudioCacheSaver> saver = ServiceController.<AudioCacheSaver>of(new AudioCacheSaver() {
            @Override
            public File getFileStreamPath(String name) {
                return holdSave(super.getFileStreamPath(name));
            }
        }, save).create();

        assertNull(cancelWhileSaving(saver, () -> saver.get().onHandleIntent(save),
                new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class)));
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));
        // A cancelled save leaves no cache file behind.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        String uri = url("/files/song.wav");
        // Switching files between starting and finishing the download makes its completion go to
        // an AudioCacheUpdater for old.dat, which is then cancelled mid-save.
        cache.selectFile("old.dat");
        cache.downloadAudio(uri);
        Intent job = started(FileDownloader.class);
        cache.selectFile("new.dat");
        downloader().onHandleIntent(job);
        idle();
        Intent update = started(AudioCacheUpdater.class);
        ServiceController<AudioCacheUpdater> updater = ServiceController.<AudioCacheUpdater>of(new AudioCacheUpdater() {
            @Override
            public File getFileStreamPath(String name) {
                return holdSave(super.getFileStreamPath(name));
            }
        }, update).create();

        assertNull(cancelWhileSaving(updater, () -> updater.get().onHandleIntent(update),
                new Intent(P + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class)));
        assertEquals(uri, last("AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(P + "extra.KEY"));
        assertTrue(all("AudioCacheUpdater.broadcast.ERROR").isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void loadAndMergeTakesOverAScreensCacheFileAndDeletesIt() throws Exception {
        String uri = url("/files/old.wav");
        AudioCacheMap screenMap = new AudioCacheMap();
        screenMap.setPath(uri, "old.wav");
        screenMap.setDownloaded(uri, true);
        screenMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
        screenMap.save(app, "Radio211397_cache.dat", new CancelFlag());

        cache.selectFile("audio_cache.dat");
        cache.loadAndMerge("Radio211397_cache.dat");
        // selectFile and loadAndMerge each start a loader; the first, for the shared file, is
        // discarded and only the merge is run.
        started(AudioCacheLoader.class); // the shared file, not saved yet
        Intent merge = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(merge);
        // The merged screen file is deleted asynchronously once its entries are taken over.
        await(() -> !app.getFileStreamPath("Radio211397_cache.dat").exists());

        assertEquals("Radio211397_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isInCache(uri));
        // The relative path "old.wav" stored by the screen map resolves against the external music
        // folder.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "old.wav").getPath(), cache.getFilePath(uri));
        cache.loadAndMerge("Radio211397_cache.dat");
        // Once the screen file is gone, merging it again starts no loader.
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/files/song.wav");
        cache.selectFile("old.dat");
        cache.downloadAudio(uri);
        Intent job = started(FileDownloader.class);
        // The download was started under old.dat, so its result must be written there even after
        // new.dat is selected.
        cache.selectFile("new.dat");

        downloader().onHandleIntent(job);
        idle();
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(started(AudioCacheUpdater.class));
        idle();

        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
        assertTrue(new File(path).exists());
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "old.dat", new CancelFlag());
        assertTrue(saved.isInCache(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        // The newly selected map must not pick up the entry.
        assertFalse(cache.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
