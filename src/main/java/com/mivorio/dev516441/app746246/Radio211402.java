/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Radio211402_PlaylistManager, which reports back through local broadcasts.
 * Service state comes back through AudioServiceReceiver, which updates the title, clock, seek bar
 * and buttons. The binding and all three receivers are set up in onStart and torn down in onStop,
 * so the screen only tracks playback while it is visible. Per-track context menus offer track info
 * dialogs, cache control, sharing, and setting a track as a system sound behind permission
 * prompts.
 */
package com.mivorio.dev516441.app746246;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks, so row taps reach playTrackAt and
 * long presses fill the menu that onContextItemSelected later handles. It also handles the control
 * buttons itself through onClick.
 */
public class Radio211402 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced wholesale: by the service's copy on connect,
     * or by the manager's loaded or expanded copy. Code must therefore reread the field rather
     * than keep an older reference.
     */
    private Playlist playlist;

    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share paths pass it
     * back to AppInfo.getAppName for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track a permission prompt is for, so the result callbacks can finish the
     * job. -1 in either field means nothing is pending, and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Adapter tap callback. A negative index is ignored; any other index goes straight to
     * playTrackAt, which does the bounds and service checks.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item's id is the track index and its group is the action, which is how
     * onContextItemSelected recovers both. The groups are 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm and 4 share. An invalid index or a null playlist leaves the menu empty, and a
     * null item still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and hasPhone. The latter is true when no
        // TelephonyManager is available or the device reports any phone type other than none.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    /**
     * initialRotation holds the display rotation captured in onCreate, or -1 if no display was
     * found.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * of onServiceConnected or refreshTrackList acts on it first resets it to -1, so it is used at
     * most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Builds the share sentence for an item: the title, then any non-empty album, artist and year
     * in parentheses, then the URI for web items. For title Song, album A, no artist and year
     * 1999, the inner string is Song (A, 1999); a web item adds a space and its uri. An empty
     * title uses the uri alone. A null item gives an empty inner string. The result is always
     * passed through the listening_to resource.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackDesc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum, hasArtist, hasYear;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The parentheses appear only if at least one of the three fields is present, and
                // the fields are joined with comma and space in the fixed order album, artist,
                // year.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title +", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title +", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The space is added only ahead of a web URI, so non-web items end at the closing
                // parenthesis.
                if (audioItem.hasWebUrl() && title.length() > 0) {
                    title = title + " ";
                }
                if (audioItem.hasWebUrl()) {
                    title = title + audioItem.uri;
                }
                trackDesc = title;
            } else {
                String filePath = audioItem.uri;
                if (filePath != null && filePath.length() > 0) {
                    trackDesc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every command checks it for null,
     * because intents are built from its action names and class, and both are only known once a
     * connection exists.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bind request in flight, so onStart and playTrackAt do not issue a second bindService
     * for the same connection; it stays set until onStop unbinds, connected or not.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu. An entry is only added when its flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * On connect, the order is: store the service, refresh the controls, restart the blink if this
     * playlist is paused, and then reconcile playlists. An empty service is given ours. A service
     * holding a matching list replaces ours, so both sides share one object and one current index.
     * Pending auto-play runs last, so it plays the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // No reconciliation is done when the service already holds an unrelated playlist; it
            // keeps that list, and auto-play below then hands ours over through playTrackAt if the
            // service is stopped or paused.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // Replace our playlist with service's playlist if they match
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over first-track auto-play. Both flags are
                // cleared here, so a later reconnect or refreshTrackList does not start playback
                // again. As in refreshTrackList, a playing track or a paused track of this
                // playlist is left alone.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy, so null
        // checks alone do not prove the service is still connected.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;

    /**
     * Stores the cache service on connect and gives it two file names: one shared name and one
     * specific to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio211402_cache.dat");
        }

        // Clears trackInfoLoader together with the cache flag.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors service broadcasts into the controls, but only while the service's playlist matches
     * this screen's. Broadcasts about another playlist are dropped before the action is even
     * examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
                // must carry a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Playing stops the pause blink and forces the clock visible, because the
                    // blink may have left it hidden mid-cycle.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A new track is loading. The title is replaced, and the seek bar and clock
                    // are reset to zero, so the previous track's position does not linger while
                    // preparing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop nulls it. The title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused starts blinking the clock. Every other state stops the blink and
                    // leaves the clock visible.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // The rows are redrawn after every state change so they can reflect which track is
                // playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which puts the seek bar and clock back at the
                    // start. Without a seek bar only the clock is updated.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service has
                // stopped and the title is not no_track, which keeps this consistent with the
                // Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app746246.broadcast.ERROR".equals(action)) {
                // Error text replaces the title as-is. A broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. Task
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Play, pause and stop are sent to the service as action intents. Prev and next go to the
     * service only while it holds this playlist; otherwise they move this playlist's own cursor
     * and redraw the rows, or show a toast when there is no playlist at all.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play first hands this playlist to the service, then asks it to start at the
            // playlist's current index, or 0 without a playlist. Nothing happens at all before the
            // service has connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist already guarantees audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist this advance came from the user rather than from the
                // end of a track.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, taking getShuffleMode as the current state,
            // and confirms the result with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, which may be the same
     * object. It then stores the enum name under PLAYLIST_MODE in the named preferences file,
     * where commit writes synchronously. A null or empty message skips the toast; the options-menu
     * path relies on this.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, this playlist's field is
     * set directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Toast toast = null;

    /**
     * One Toast is created lazily and then reused. Rapid toggles replace its text instead of
     * queuing a separate toast per tap.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Overwritten by applyToolbarColors, which onCreate calls and onToolbarSwatchReady calls
     * again.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    /**
     * -1 selects the toolbar theme's primary color, and the previous value is kept if the theme
     * attribute resolves to 0. Any other value is used directly. The text color is then derived
     * from the theme against that color. The play, pause and stop icons are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its color, and the title and clock take the same
     * color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            toolbarColor = swatchColor;
        }
        toolbarTextColor = toolbarColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), toolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch other than -1 becomes the background of the controls bar. textColor is then passed
     * as applyToolbarColors' argument, so it becomes the icon and text color; a -1 falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText keeps the last title, so it survives recreation through onSaveInstanceState and
     * can be compared with no_track by the receiver. The view is looked up lazily because onStop
     * and playTrackAt null it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * State for the track-info dialogs. The trackInfo strings and scroll position are what dialog
     * 2 displays, and they are saved across recreation. pendingItem and pendingTask describe a
     * lookup running behind progress dialog 3. lastBadUrl is volatile so a failure recorded in a
     * task callback is visible to the main thread.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    LoadTask pendingTask;
    volatile String lastBadUrl;

    /**
     * Returns false for null and for the URL whose status page last proved bad (Radio211402StreamInfoListener), so that
     * stream is not fetched again while it remains the most recent failure. Any other URL counts
     * as new.
     */
    private boolean isNewUrl(final String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadUrl)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Dialog 2 is the track-info dialog, built around an inflated audio_track_info view kept in
     * trackInfoView. Both of its listeners clear showingTrackInfo, so a closed dialog is not
     * restored after recreation. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup, forgets the item, and
                // removes the dialog so it is rebuilt fresh next time. It only acts while a task
                // is still recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs every time showDialog reuses a managed dialog, so content is filled in here rather than
     * in onCreateDialog. Dialog 2 copies the stored trackInfo strings into its views, and dialog 3
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fields are filled only while the dialog is meant to be showing. A missing title
                // shows track_has_no_title. Each optional section shows its heading, divider line
                // and text together when non-empty, and hides all three with GONE otherwise, so an
                // empty section takes no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String str = trackInfoTitle;
                        if (str == null || str.length() == 0) {
                            str = getString(R.string.track_has_no_title);
                        }
                        tv.setText(str);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the newly visible
                            // description has been laid out; ScrollView clamps scrollTo to the
                            // content height, so an earlier call could land short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 without a pending item has nothing to fetch. The removal (with a toast)
                // is posted because the dialog is still being prepared when this code runs.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio211402TrackInfoError(this));
                    }
                    return;
                }
                // Live streams fetch remote stream info unless the URL last failed; in that case
                // the dialog opens at once with TrackMetadata.empty() and no network request.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Radio211402StreamInfoListener listener = new Radio211402StreamInfoListener(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks read media metadata: assets through AssetTrackInfoTask with an
                    // AssetFileDescriptor, everything else through ArtworkTask with the URI. Both
                    // report to the same listener, which takes album, artist and year from the
                    // track info (empty when it is null), clears the stream section, and opens
                    // dialog 2.
                    pendingItem = item;
                    Radio211402TrackInfoListener listener = new Radio211402TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        String filePath = null;
                        try {
                            filePath = item.uri;
                            String folder = playlist.folder;
                            // Asset URIs are relative to the playlist's folder when one is
                            // set. For example, folder music and uri a.mp3 open music/a.mp3, while
                            // a null or empty folder opens a.mp3 from the asset root.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio211402PlainTrackInfo(this, item));
                            }
                        }
                    } else {
                        ArtworkTask task = new ArtworkTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes a live-stream lookup on the handler: it closes progress dialog 3, fills the
     * trackInfo fields and opens dialog 2. Real metadata, meaning non-null and not the instance
     * returned by TrackMetadata.empty(), appends the current song after two line separators and
     * builds a block of status, listener counts, peak, maximum and bitrate. Otherwise only the
     * item title is used. Artist, album and year are always blank for streams.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String linesep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linesep + linesep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + linesep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                linesep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                linesep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                linesep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private CacheStatusTask cacheStatusTask;
    /**
     * Whether the resource playlist needs the manager to expand it. This decides between loading
     * through the manager and building from resources in onCreate, whether onStop saves the list,
     * and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * The order matters here. The controls stub is inflated before the buttons are looked up.
     * Saved state is restored before the playlist decision, because that decision reads
     * showingTrackInfo and whether a pending item exists. The auto-play flags are set before any
     * playlist load can complete.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211402_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, ViewStub leaves the inflated root's own layout id in
            // place instead of assigning a new one.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so a notify does not
        // force a relayout of its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog content, the last bad URL, the in-flight lookup item, the title text
        // and the refresh flags under the keys written by onSaveInstanceState. A restored pending
        // item makes onPrepareDialog restart the lookup if dialog 3 is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from the notification.
        // Recreation after rotation, or opening from the notification, leaves current playback
        // alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its JSON file and
        // arrives later through PlaylistManagerReceiver. A plain playlist is built synchronously
        // from the resource arrays and shown at once.
        if (!Radio211402_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio211402_track_types, R.array.Radio211402_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Cache age passed to the manager: 24*60*60*1000 = 86,400,000 ms, one day, on a
                // normal start. 0 is passed instead when a track-info dialog was showing or a
                // lookup was pending when state was saved.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && gettingTrackInfo == false) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.action.LOAD", null,
                        this, Radio211402_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211402_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // The resource arrays supply files, titles, descriptions and types. Repeat always
                // starts OFF, and ownerClassName tags the playlist with this activity's class
                // name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio211402/radio_playlist_746246_516441_211402";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio211402_track_files,
                        R.array.Radio211402_track_titles,
                        R.array.Radio211402_track_descriptions,
                        R.array.Radio211402_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is already busy, so no new load is started. On a fresh start the
            // expandable and refresh flags are derived from the resources, and the spinner is
            // shown while it is expanding. The playlist itself arrives through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio211402_track_types, R.array.Radio211402_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio211402_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the theme colors until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the first track should start automatically once both the playlist and the service
     * are ready. It is cleared by whichever path handles it first.
     */
    private boolean autoPlayPending;
    private boolean showTimeNext = false;
    /**
     * Each tick flips the clock between visible and invisible, so the clock blinks while playback
     * is paused. showTimeNext holds the direction of the next flip. The receiver and the
     * connection start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (showTimeNext) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                showTimeNext = !showTimeNext;
            }
        }
    });
    /**
     * Lazily looked-up view references. onStop nulls trackTitleView and seekBar, so they are found
     * again after the next start.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;

    /**
     * Writes the dialog content, the lookup item, the last bad URL, the refresh flags,
     * expandability and the title under the keys onCreate reads back. The scroll position is read
     * from the live view only while the track-info dialog is showing; otherwise the last stored
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Polls the service and reposts itself one second later while it is playing, which keeps the
     * clock and seek bar moving. Once playback stops the next run does not repost, and the loop
     * ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Delegates to a single ParentChecker shared by all instances, passing the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211402_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the pending pair and then checks storage write permission. If the permission is
     * already held, the sound is set at once. Otherwise a rationale dialog is shown first when the
     * system asks for one, or the permission is requested directly. Either way the sound type
     * doubles as the request code.
     */
    private void requestSetSound(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Only BUTTON_POSITIVE goes on to request the permission. Any other answer,
                // including cancel, clears the pending pair so a later result cannot act on a
                // stale track.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio211402.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The sound type is used as the request code, so onRequestPermissionsResult maps
                // 1, 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held: the sound is set straight away and the pending pair
            // cleared, since no callback will follow.
            switch (ringtoneType) {
                case 1:  // ringtone
                    setRingtoneTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // notification
                    setRingtoneTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // alarm
                    setRingtoneTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds and shows the dialog in one chain. Callers tell the outcomes apart through the which
     * argument their listener receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds a playlist with the same path and modes as onCreate but without the resource arrays,
     * and hands it to the manager through setLoadedPlaylist. The manager is then asked to expand
     * it from the resource ids and save it to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio211402_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio211402/radio_playlist_746246_516441_211402";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlistToExpand = builder.build();
        Radio211402_PlaylistManager.setLoadedPlaylist(playlistToExpand);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio211402_track_files);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio211402_track_titles);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio211402_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio211402_track_types);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211402_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app746246.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * refreshItem is non-null only while the menu holds a refresh entry. refreshSpinning records a
     * spin request made before the menu exists. refreshNeeded decides whether onCreateOptionsMenu
     * keeps the entry at all.
     */
    private MenuItem refreshItem;
    boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * With the menu item present, its action view (the spinner) is expanded and the pending flag
     * cleared. Without it, the flag records the request so onCreateOptionsMenu can replay it once
     * refreshItem is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the pending flag, so a spin requested before the menu existed is also
     * cancelled.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Last text written by setTrackTitle; saved under StatusText.
     */
    String statusText;

    /**
     * Receives the manager's results. LOADED adopts the file's playlist and saves it back,
     * NOT_LOADED falls back to expanding from resources, EXPANDED adopts the expanded playlist and
     * stops the spinner, and an ERROR stops the spinner only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is judged against the old playlist before it is replaced. A service
                // with no playlist also counts, so it adopts the new one. The flag can only become
                // true when audioService is non-null, which the later dereference relies on.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }
                // A loaded playlist always starts with repeat OFF and the current shuffle mode,
                // whatever the file stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist rebuiltPlaylist = Radio211402_PlaylistManager.getLoadedPlaylist();
                if (rebuiltPlaylist != null) {
                    playlist = rebuiltPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs after the field is replaced, because syncWithServicePlaylist
                    // compares the service's list against this field.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // Written back through the manager right after loading.
                    savePlaylistToFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from resources
                // instead.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio211402_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no expanded playlist to hand over.
                hideRefreshAction();

            } else if ("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore

            } else if ("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus. Load and save
                    // errors are received but change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's current track onto a newly loaded copy and then gives that copy to the
     * service. If the service's own current index is -1 or no longer points at its current item,
     * the item is located in the new list, first by indexOf and then by URI. A service that is
     * playing an unrelated playlist makes the method return early, and the service keeps its own
     * list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set the field to newPlaylist, so this only skips the index
                // mapping when the service holds that same object.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex also rejects -1, so a track that cannot be found leaves
                    // newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, so rows can render it
                // without waiting for a broadcast.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Share is pinned as an always-visible action with its own icon, or removed when sharing is
     * disabled. The refresh entry is kept only when refreshNeeded; in that case a spin requested
     * earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String text = "";
            // An active service supplies its own now-playing text, unless that text is no_track,
            // plus the URI of a web item. Without an active service, the playlist's current track
            // is formatted by getNowPlayingText. An empty result falls back to the app name in the
            // listening_to text.
            if (audioService != null &&
                    audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;

        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so refreshTrackList can scroll back to it when
            // the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            handled = true;

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;

        } else if (id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one they fall through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean retainingInstance;

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clock updates look the view up lazily and are silently dropped when the layout has no
     * time_current view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter can resolve the position and the
     * service is connected. The service is given this playlist, told not to pause after the track,
     * and sent a play intent with the index. If not yet bound, the same intent is used to bind;
     * the connection callback then refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio211402.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the title view makes updatePlaybackUi, which only writes the title when
                // the view is null, show the new track's title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards. It then scrolls
     * back to the saved listIndex. Auto-play here covers the case where the service connected
     * before the playlist existed. It starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts a playing track or a paused track of this
     * playlist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio211402));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, along with the playlist's playback state
     * name and current index. When no row is fully visible, findFirstCompletelyVisibleItemPosition
     * returns -1 and 0 is stored instead. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service is bound only if no binding exists or is in flight. The receivers are registered
     * only if their fields are null; onStop unregisters them and nulls the fields again, so each
     * start registers exactly one instance of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and the same player type that every other
            // command to the service uses.
            Intent intent = new Intent("com.mivorio.dev516441.app746246.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create only here; destroy in onStop()
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process, so
                // these receivers hear only the app's own services.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once if the service is already connected; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    /**
     * Runs only while the service holds this playlist. The title is written only when no title
     * view is cached, which is what playTrackAt relies on. The clock shows the current position or
     * 0:00, and the progress loop is started when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state. A
     * true result also guarantees audioService is non-null to callers.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps that name to.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * The current playlist is handed to the manager before the SAVE action starts, because the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211402.PlaylistManager.action.SAVE", null,
                this, Radio211402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211402_playlist.json");
        Radio211402_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play and pause are mutually exclusive. Pause is visible only when isPlaying is true and the
     * service holds this playlist; every other combination shows play.
     */
    private void updateControlButtons(final boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless the manager is already saving. The
     * cache task is cancelled, the service unbound and the receivers unregistered, the clock's
     * progress loop and blinking stopped (onStart's updatePlaybackUi and the service's new
     * connection start them again), and cached views nulled so they are looked up fresh on the
     * next start. The spinner is also hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio211402_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps its callbacks from touching this instance after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    private AsyncLoader trackInfoLoader;

    /**
     * The menu item's id is the track index and its group selects the action, as set up in
     * onCreateItemContextMenu. Items whose id is INVALID_POSITION (-1) and unknown groups go to
     * super. Every handled group returns true, even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        int menuItemGroupId = item.getGroupId();
        switch (menuItemGroupId) {
            // Track info stores the item as pendingItem and shows progress dialog 3.
            // onPrepareDialog then starts the metadata lookup that ends in dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Both groups play the chosen index through playTrackAt.
            case 14:
            case 15:
                playTrackAt(menuItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:  // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is holding. Otherwise they do nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio211402.this, audioService.getClass());
                    startService(serviceIntent);
                    break;
                }
                break;

            case 17:  // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio211402.this, audioService.getClass());
                    startService(serviceIntent);
                    break;
                }
                break;

            case 18:
                // For the current track of this playlist, streaming is stopped and the cache queue
                // position for its URI is reset to 0. For any other track only the position is
                // reset, and only when the cache service is bound. The rows are redrawn in either
                // case.
                if (audioService != null && playlist != null) {
                    boolean needAdapterNotify = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        needAdapterNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        needAdapterNotify = true;
                    }
                    if (needAdapterNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;

            case 19:  // delete from cache
                // Deletion goes through the bound cache service when it is available, or otherwise
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            case 11:  // play from cache
                // Only remote, non-live tracks can be cached. A PLAY intent for the chosen index
                // is wrapped in a PendingIntent, together with a PendingIntent for the manager's
                // load intent, and the cache service is asked to download the file and fire the
                // PLAY intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps it from matching
                            // and reusing an earlier one with an equal intent.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlistInstance = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev516441.app746246.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", menuItemIndex);
                            intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                            if (playlistInstance != null) {
                                intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_ID", playlistInstance.id);
                            }
                            intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio211402_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev516441.app746246.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio211402_PlaylistManager.createLoadIntent(this, "Radio211402_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY and the PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                }
                break;

            case 12:  // add to cache
                if (playlist != null) {
                    // Add to cache applies the same remote, non-live rule, but downloads without
                    // autoplay.
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            break;
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; otherwise the menu choice
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 1:  // Ringtone
                // Sound types first need write access to system settings. Without it,
                // requestWriteSettings asks the user first and onActivityResult resumes the
                // request after returning from the settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSound(1, menuItemIndex);
                    } else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                    break;
                }
                break;

            case 2:  // Notification sound
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSound(2, menuItemIndex);
                    } else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                    break;
                }
                break;

            case 3:  // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSound(3, menuItemIndex);
                    } else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                    break;
                }
                break;

            case 4:  // share
                // Shares the chosen track's formatted text. A missing item or missing playlist
                // shows an error toast instead, and no activity is started.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending pair and asks for consent. BUTTON_POSITIVE opens the system
     * write-settings page for this package with request code 50, which onActivityResult matches.
     * Any other answer, or cancelling, clears the pending pair.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746246"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no separate write-settings permission, so access is assumed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: if access is now granted and a request is still
        // pending, the storage permission step runs next; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSetSound. An empty result array or
     * a denial does nothing. The pending pair is cleared afterwards in every case, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live track, and shows
     * a specific toast for each failed requirement. The ringtone type additionally needs
     * hasPhone to be true. The actual work is handed to SetRingtoneService with the item, the
     * asset folder and the RingtoneManager type.
     */
    private void setRingtoneTrack(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than none. Both the ringtone menu entry and setRingtoneTrack depend on this result.
     */
    private boolean hasPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Lowercases the fixed prefix and adds a suffix: Radio becomes radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    // Checks the cache state of every track against the cache service and the player
    final class CacheStatusTask extends AsyncTask {
        Radio211402 activity;

        /**
         * Runs off the main thread against the activity's shared playlist and services, and stops
         * early once cancelled. It returns whether any cache entry was changed, so onPostExecute
         * redraws only when needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, the download state is reconciled and the cache
                // playback state brought into line with the service.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's track. playingThisPlaylist being
                    // false then makes the PLAYING or STREAMING demotion below apply to every row.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while storage is available
                                    // and the cached file exists; otherwise the flag is cleared.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are restarted when downloads are allowed, but
                                // only for remote, non-live tracks. Restarting a download does not
                                // mark the list as changed.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, depending on isStreaming, and PAUSED while paused. This
                            // happens whether or not the cache service already had an entry for
                            // it.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded-flag reconciliation runs. Entries
                    // that are already consistent are skipped with continue, so changed is set
                    // only when something was corrected.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only if the task was not cancelled, something changed, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
