package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the Radio screens under Robolectric as Android runs them, beside the stand-in server
 * (LocalRadio: call start() to reach it). Android's part that Robolectric leaves out is done here:
 * binding hands the screens the real AudioService's binder, the services they start are run, and
 * the player's host (ShadowMediaPlayer) can play any source. The screens launched are closed after
 * the test, so that their receivers leave LocalBroadcastManager, which outlives a test.
 */
public class RadioScreens extends LocalRadio {

    /** How long the host's player takes a source to be (a live stream plays on). */
    static final int SOURCE_MILLIS = 10 * 60 * 1000;

    /** The running AudioService, held as Android holds it (its binder refers to it weakly). */
    private static AudioService audioService;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer badStatusServer;

    @Override
    protected void before() {
        super.before();
        bindAudioService();
    }

    @Override
    protected void after() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        }
        if (badStatusServer != null) badStatusServer.stop(0);
        audioService.onDestroy();
        audioService = null;
        super.after();
    }

    /** Creates the screen as Android does and runs the services it starts. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        runStartedServices();
        return controller;
    }

    /**
     * Sends every HTTP request to a web server whose pages are no status line (it answers any path
     * with the same HTML page); returns how many requests it had.
     */
    public AtomicInteger proxyToBadStatusPages() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        badStatusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        badStatusServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body><h1>It works!</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badStatusServer.start();
        proxyTo(badStatusServer.getAddress().getPort());
        return asked;
    }

    static AudioService audioService() {
        return audioService;
    }

    /** Android hands a screen AudioService's binder when it binds; Robolectric must be told it. */
    static void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        if (audioService != null) audioService.onDestroy(); // still running from an earlier test
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOURCE_MILLIS, 0));
        audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs what the screens started, as Android would: the IntentServices, and AudioService's commands. */
    static void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int startId = 0;
        for (Intent started; (started = nextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(started, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(service)) {
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), started).create().get(), started);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The titles of the rows a screen lists. */
    static List<String> rows(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** Context menu "Track info" on a row: waits for the lookup it starts (the screen's task) and returns the dialog shown. */
    static Dialog trackInfo(Activity screen, int position, Supplier<LoadTask<?, ?>> task) throws Exception {
        screen.onContextItemSelected(contextItem(6, position));
        shadowOf(Looper.getMainLooper()).idle();
        LoadTask<?, ?> lookup = task.get();
        if (lookup != null) lookup.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A row's context menu entry: the group is the action, the item id the row's position. */
    static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The screen's playlist manager is still loading (its saved status): the screen has no list yet. */
    static void managerIsLoading(Class<? extends Activity> screen) {
        RuntimeEnvironment.getApplication().getSharedPreferences(screen.getName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
    }

    /** Scrolls the screen's list to a row and taps it (laid out as the next frame would); runs the commands the tap starts. */
    /** Taps shuffle twice (on, then off again) and repeat three times (one track, all, off), checking
     * the toast, the saved mode and the service's playlist after each. */
    static void tapShuffleTwiceAndRepeatThrice(Activity screen) {
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getPlaylist().shuffleMode);

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] repeats = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < repeats.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeats[i], modes.getString("REPEAT_MODE", null));
            assertEquals(repeats[i], audioService().getPlaylist().repeatMode.name());
        }
    }

    static void tapRow(Activity screen, int row) throws Exception {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        runStartedServices();
    }

    /** Clicks a control of the screen and runs the commands that the click starts. */
    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    /** What plays, as the service and the screen tell it: "state index: title [the play or pause button shown]". */
    static String playback(Activity screen) {
        Playlist list = audioService.getPlaylist();
        return audioService.getState() + " " + (list != null ? list.getCurrentIndex() : -1) + ": "
                + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : "");
    }

    /** The text of a view when it shows, else null. */
    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }
}
