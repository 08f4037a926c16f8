/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while downloads and cache state go through AudioCacheService,
 * either by direct calls when it is bound or by started-service intents. The playlist is either
 * built directly from resource arrays in onCreate or loaded and expanded by
 * Radio211397_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver mirrors the service's state changes into the
 * controls, but only while the service holds a playlist matching this one. onStart binds the
 * player service and registers the receivers, and onStop undoes both, so the playlist and
 * audioService fields are the state that the callbacks share. Row context menus lead to a
 * track-info dialog pair (ids 3 then 2), to a two-stage permission flow for setting ringtone,
 * notification or alarm sounds, to sharing, and to cache actions.
 */
package com.mivorio.dev516441.app746246;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own listener for the control buttons and for the PlaylistAdapter's row clicks and
 * row context menus, so every user action on the list or the controls lands in one of the methods
 * below.
 */
public class Radio211397 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The value -1 means the app-name resource has not been looked up yet; onCreate fills it once,
     * and the share fallback text uses it.
     */
    int appNameResId = -1;
    /**
     * The row whose track info is being fetched: context-menu group 6 sets it just before
     * showDialog(3), and onPrepareDialog(3) reads it to pick a loader. It is cleared when the info
     * is shown or the fetch is cancelled, and it is kept across recreation under
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The six trackInfo strings are written by showTrackInfo and read by onPrepareDialog(2). They
     * go into the saved instance state so that the dialog can be rebuilt after a configuration
     * change.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    LoadTask trackInfoTask;
    /**
     * isNewUrl treats a uri equal to this value as not new, so onPrepareDialog(3) skips the remote
     * stream query for it and shows empty metadata instead.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog (id 2) is up; its OK button or a cancel clears it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll of the description inside the info dialog, captured in
     * onSaveInstanceState and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting for a
     * permission, with -1 meaning none; it doubles as the request code of the storage permission
     * request.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist row that the pending permission request applies to, with -1 meaning none; it is
     * cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Whether the track resource arrays describe a playlist that the manager can expand; it
     * decides between loading through the manager and building in place, and it also decides
     * whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * The refresh menu item, held only while the menu keeps it (needsRefresh); the spinner methods
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spin was requested before the options menu existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * The last text given to the title view; it is kept even when the view is missing, saved
     * across recreation, and compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * Set on a fresh launch that is not from a notification. It is consumed once by whichever of
     * onServiceConnected and refreshTrackList first sees both the playlist and the service, and it
     * starts track 0.
     */
    private boolean autoPlayPending;

    // Toolbar color variables
    private int primaryColor = -536870913;
    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls; secondaryColor
     * starts as a copy of primaryColor and then takes the theme's accent when a toolbar theme
     * exists.
     */
    private int secondaryColor = -536870913;

    // UI controls
    private Toast toast = null;
    /**
     * The control views are looked up lazily and cached; onStop drops the title and seek-bar
     * references so that they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blink tick, so the elapsed time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoader progressPoller;
    private View trackInfoView;
    /**
     * The list of playlist rows; its adapter is created once in refreshTrackList and then only
     * given new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Member variables
    private AudioService audioService;
    /**
     * This can be null; each cache action falls back to starting AudioCacheService with an intent
     * when no bound instance is present.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the player service connects and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before every bindService call so that onStart does not bind twice while a connection is
     * pending; onStop unbinds only when it is set.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * The three sound-setting flags gate context-menu entries. With the values they hold here,
     * those entries are left out while sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share menu item is pinned as an always-visible action or removed from
     * the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Created on the thread that builds the activity, which is the main thread; track-info results
     * are posted through it so that the dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * The track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none; it takes priority over autoPlayPending and is cleared once it is used.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases the activity type word and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action and the item id carries the
     * row position, so onContextItemSelected can recover both; for example, sharing row 4 adds an
     * item with group 4 and id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or a row index outside it, the menu gets no header and no entries.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise only the generic
            // header title is set.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony, as hasPhoneRadio reports.
        if (ringtoneAllowed) {
            if (hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a row context-menu choice by group id: 6 is info, 1 to 3 set a sound, 4 shares,
     * and 11 to 19 are download, playback and cache actions. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; menu items that were not
        // built there have the id -1 and go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog(3)
                    // reads it to start the matching loader.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a system sound needs WRITE_SETTINGS. Without it the type and row are
                    // remembered and the settings screen is offered, and onActivityResult then
                    // resumes the flow.
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    final AudioItem audioItem;
                    // Shares the row's formatted text as plain text, or shows a toast when there
                    // is no playlist or no item at that row.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText wraps its result in the listening_to string; the
                            // app-name fallback applies only when that formatted text comes out
                            // empty.
                            String shareText = this.buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Radio211397.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(Radio211397.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download, then play when the download is complete
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's PendingIntent separate, because
                        // intents that differ only in extras count as equal and would otherwise
                        // reuse one PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        // Tell the audio cache to play the audio when loading is complete
                        Intent playIntent = new Intent("com.mivorio.dev516441.app746246.audio.action.PLAY", null, Radio211397.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_MANAGER_PREFIX", Radio211397_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TITLE", title);

                        // A PendingIntent that loads the saved playlist file travels with the play
                        // intent, so the service can rebuild the playlist if it no longer holds
                        // it.
                        Intent loadIntent = Radio211397_PlaylistManager.createLoadIntent(this, "Radio211397_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request cannot be handed on, so a
                        // toast is shown and nothing is downloaded.
                        if (autoplayIntent == null) {
                            Toast.makeText(Radio211397.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download queued directly; otherwise the
                        // same request goes out as a started-service intent with the autoplay flag
                        // and PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD", null, Radio211397.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download without playing
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped, and such cases
                    // fall through to the final return true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD", null, Radio211397.this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens, and the method
            // still returns true after the break.
            case 13: {
                // Cancel a download that hasn't finished yet
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the row, just as a tap does.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
                // Pause and stop apply only when the service holds this same playlist and the row
                // is its current index, so a menu on another row cannot pause unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            // Zeroes the saved playback position of a row. If that row is the service's current
            // track in this playlist, playback stops first; otherwise only the cache record
            // changes, which needs the bound cache service.
            case 18: { // Reset the saved playback position
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // The adapter is refreshed so the row's progress display resets; the method
                    // returns true whether or not a change was made.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete downloaded audio
                if (playlist != null) {
                    // Deleting a cached file goes to the bound service when present, and otherwise
                    // to AudioCacheService through a DELETE intent.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DELETE", null, Radio211397.this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Any known group that reaches a break still counts as consumed.
        return true;
    }

    /**
     * Returns true whenever the service holds a playlist matching this one, whether it is playing,
     * paused or stopped; callers use it to tell this screen's playback from another screen's.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.matches(serviceList))
                    return true;
            }
        }
        return false;
    }

    /**
     * Moves the playlist cursor to the row, hands the playlist to the service and sends a play
     * intent for that index. If the service is not connected yet, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // refreshTrackList installs a PlaylistAdapter, so the cast holds once the list is set up;
        // the item comes from the adapter rather than from the playlist field.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio211397.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Reset track title to blank
            trackTitleView = null;

            // Start or bind
            if (!serviceBound) {
                // The flag is set before binding so that onStart will not issue a second bind
                // while this one is pending.
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // With trackTitleView just cleared, updatePlaybackUi reloads the title from the
                // service's now-playing text.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Show either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Shows the pause button only when playback is on and the service holds this playlist, and
        // shows play otherwise; for example, while another screen's playlist plays, this screen
        // shows play.
        boolean isPlaying = (playing && isCurrentPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still survives
     * recreation through the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the elapsed-time view on first use; a missing view leaves the text
     * unset.
     */
    private void setElapsedText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Updates the elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position (-1 reads as 0:00) and re-posts itself after 1000 ms only
        // while the service is playing, so the chain ends by itself on pause or stop.
        @Override
        public void run() {
            // Once audioService is gone, the chain stops without rescheduling.
            if (audioService == null) return;
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setElapsedText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setElapsedText("0:00");
                }
                // The next tick is posted on the seek bar when there is one; the branch below uses
                // the elapsed-time view for the same purpose.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setElapsedText(TimeFormatter.format(progress));
                }
                else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick toggles the elapsed time's visibility. It is started while paused, and stopped
     * with the view forced visible on preparing, playing, stopped and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Handles the player service binding; on connection it syncs the UI, shares one playlist
     * instance with the service and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder hands out the service through serviceReference, and the null checks below
            // allow for a missing service.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist starts the blink right away, because no
            // STATE_CHANGED broadcast will come for that state.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Use the playlist running in the service if it isn't empty
            if (playlist != null && audioService != null) {
                // A non-empty service playlist wins if it matches: this activity adopts that same
                // instance, so cursor moves on either side are seen by both. An empty or absent
                // service playlist is replaced with this one.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshTrackList, a playing track or a paused track of this playlist is left alone
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on a different
                // playlist. A pause on this playlist is left alone, and both flags are cleared
                // either way, so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connection it selects "audio_cache.dat" first and then
     * merges "Radio211397_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio211397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // progressPoller is dropped together with the cache binding.
            cacheBound = false;
            progressPoller = null;
        }
    };

    /**
     * Returns true for a non-null uri that differs from lastBadUrl; a null uri counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Reuses one Toast, so rapid messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() == 0) return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so older devices
     * report true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Remembers the type and row, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int newRingtoneType, int position) {
        pendingPermissionRequest = newRingtoneType;
        pendingPermissionPosition  = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app746246"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionPosition  = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition  = -1;
                }
            }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If the grant is now present, the
        // remembered action continues, and it may still stop for the storage permission.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    setAudioWithPermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition  = -1;
            }
        }

        // The superclass still sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second stage of sound setting: it needs WRITE_EXTERNAL_STORAGE. When that is missing, the
     * request code is the sound type (1 to 3), so onRequestPermissionsResult can map the code back
     * to a RingtoneManager type and use the stored row.
     */
    private void setAudioWithPermission(final int newRingtoneType, int position) {
        // The pending pair is stored first, because the asynchronous permission paths finish in
        // onRequestPermissionsResult and read it there.
        pendingPermissionRequest = newRingtoneType;
        pendingPermissionPosition  = position;

        // Check for permission to access files
        int permission = ContextCompat.checkSelfPermission(Radio211397.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, a rationale dialog precedes the system prompt when the platform
        // asks for one; either way the method returns and the work resumes in the permission
        // callback.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Radio211397.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Prompt the user with an explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    android.support.v4.app.ActivityCompat.requestPermissions(Radio211397.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionPosition  = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionPosition  = -1;
                        }
                    });
            } else {
                // Prompt the user for permission
                android.support.v4.app.ActivityCompat.requestPermissions(Radio211397.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        newRingtoneType);
            }
            return;
        }

        // We already have permission so do the ringtone set now
        switch (newRingtoneType) {
            // Maps menu groups to RingtoneManager types: 1 gives TYPE_RINGTONE, 2 gives
            // TYPE_NOTIFICATION and 3 gives TYPE_ALARM.
            case 1:
                setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending pair is cleared only after a synchronous run; asynchronous runs clear it in
        // the callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionPosition  = -1;
    }

    /**
     * Reports whether the device has telephony. A missing TelephonyManager counts as having it,
     * while PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, gives false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager)Radio211397.this.getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager == null)
            return true;

        return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the row is valid, the
     * item is not a live stream, and telephony exists for a ringtone; the first failure shows a
     * toast and stops. The work itself goes to SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setAudioAs(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(Radio211397.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio211397.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(Radio211397.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio211397.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio211397.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their label strings for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int ringTonetype) {
        int labelId = 0;
        switch (ringTonetype) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringTonetype);
        }
        return getString(labelId);
    }

    /**
     * The request code is the sound type chosen in setAudioWithPermission, and the row comes from
     * pendingPermissionPosition. Empty result arrays mean the prompt was cancelled and nothing is
     * set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, including those passed on to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionPosition  = -1;
    }

    /**
     * Receives the playlist manager's local broadcasts: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or holds one matching the old list, and it decides whether the service
                // is given the new list.
                boolean equalLists = (Radio211397.this.audioService != null) &&
                                     ((Radio211397.this.audioService.getPlaylist() == null) ||
                                     (Radio211397.this.audioService.getPlaylist().matches(Radio211397.this.playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the shuffle choice carries
                // over to the loaded list, while repeat is reset to OFF.
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio211397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio211397.this.playlist = newPlaylist;

                    // The playlist manager doesn't keep these modes, so apply them here
                    Radio211397.this.playlist.repeatMode = newRepeatMode;
                    // Shuffle mode is reapplied to the loaded list the same way repeat mode is.
                    Radio211397.this.playlist.shuffleMode = newShuffleMode;

                    // Keep the current track item playing
                    Radio211397.this.reloadPlaylist(Radio211397.this.playlist);
                    // reloadPlaylist has already moved the service's current track into the new
                    // list; refreshTrackList now redraws the rows and may run a pending auto-play.
                    refreshTrackList();
                    // Writes the list just received back to the playlist file through the manager.
                    savePlaylist();
                    if (equalLists) {
                        Radio211397.this.audioService.setPlaylist(Radio211397.this.playlist);
                        Radio211397.this.audioService.playerType = 3;
                    }

                    // Make UI synch with current state of service
                    updatePlaybackUi();
                    // Resumes the blink when the service is already paused on this playlist, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt by expanding the track
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean equalLists = (Radio211397.this.audioService != null) &&
                                     ((Radio211397.this.audioService.getPlaylist() == null) ||
                                     (Radio211397.this.audioService.getPlaylist().matches(Radio211397.this.playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio211397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio211397.this.playlist = newPlaylist;

                    // The playlist manager doesn't keep these modes, so apply them here
                    Radio211397.this.playlist.repeatMode = newRepeatMode;
                    Radio211397.this.playlist.shuffleMode = newShuffleMode;

                    // Keep the current track item playing
                    Radio211397.this.reloadPlaylist(Radio211397.this.playlist);
                    refreshTrackList();

                    if (equalLists) {
                        Radio211397.this.audioService.setPlaylist(Radio211397.this.playlist);
                        Radio211397.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to do anything here
            }
            else if ("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeText = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS");
                if (statusCodeText != null) {
                    // The status extra must name a PlaylistStatus constant; any other name makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeText);
                    switch (statusCode) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand error stops the spinner, since expanding is the only
                            // operation that starts it.
                            stopRefreshSpinner();
                            break;
                        default:
                    }

                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        if (newShuffleMode == null) {
            if (Radio211397.this.playlist != null)
                newShuffleMode = Radio211397.this.playlist.shuffleMode;
            else if (Radio211397.this.audioService != null)
                newShuffleMode = Radio211397.this.audioService.getShuffleMode();
            else
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newShuffleMode;
    }

    /**
     * Mirrors service broadcasts into the controls. Broadcasts are dropped unless the service
     * holds a playlist matching this one, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch(state) {
                    // Preparing shows the service's title and the pause button, stops any blink
                    // with the time visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && Radio211397.this.currentTimeView != null) {
                            blinkTimer.stop();
                            Radio211397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress chain for the new
                        // playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && Radio211397.this.currentTimeView != null) {
                            blinkTimer.stop();
                            Radio211397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets progress to zero and shows play. The title is blanked unless
                    // it already reads no_track, so that placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && Radio211397.this.currentTimeView != null) {
                            blinkTimer.stop();
                            Radio211397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                }
                // Every state change redraws all rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is absent, and the time text
                // follows it with or without a seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped becomes blank unless the title already reads no_track;
                // for example, with statusText "Song A" and a broadcast of "Song B" while stopped,
                // the title becomes "".
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (Radio211397.this.audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED".equals(action)) {
                // Handled in the state changed and position changed events
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Hands the new playlist to the service while keeping the service's current track. Callers
     * have already stored newPlaylist in the playlist field, so the instance check compares the
     * service's list with the new one.
     */
    private void reloadPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a service with no playlist gets the new
        // one without any index mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service holds a different object that does not match the new list, the
                // method returns and the service keeps its own playlist.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    // Find the item the service is playing in the new list
                    int newTrack = currentPlaylist.getCurrentIndex();
                    // The old index is trusted only if the service's list still holds the playing
                    // item there. Otherwise the item is searched for in the new list, first by
                    // item and then by uri; for example, an item moved from index 3 to 5 ends at
                    // index 5.
                    if (newTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            newTrack = newPlaylist.indexOf(oldAudioItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // cursor as it was.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The new list inherits the service's playback state, which savePlaybackState
                // later stores by name.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Update the playlist list
     */
    private void refreshTrackList() {

        // Set up the adapter only once
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its click and menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by savePlaybackState under "listIndex", or to 0 when nothing
        // was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Same auto-play rule as onServiceConnected; whichever runs first with both the playlist
        // and the service consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        // Asks the manager service to expand the playlist from the four track resource arrays and
        // to save the result to "Radio211397_playlist.json"; the outcome arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio211397_PlaylistManager.class);

        // The builder gets the fixed playlist id and the modes but no tracks; the expand request
        // supplies the tracks.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio211397/radio_playlist_746246_516441_211397";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // The empty shell is published through the manager's static setter before the intent
        // starts, so the manager finds it when the request runs.
        Radio211397_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211397_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211397_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211397_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211397_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211397_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until the receiver sees the expanded result or an expand error.
        startRefreshSpinner();
    }

    /**
     * Save the list position and playback state
     */
    private void savePlaybackState() {
        // Stores the first fully visible row (NO_POSITION becomes 0), the playlist's state name
        // and its current index in the activity's private preferences; commit writes
        // synchronously.
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.state.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
    }


    /**
     * Publishes the current playlist through the manager's static setter and then sends a SAVE
     * intent for "Radio211397_playlist.json"; the order matters because the manager reads the
     * setter's value.
     */
    private void savePlaylist() {
        Intent fileManagerIntent = new Intent("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.action.SAVE", null, Radio211397.this, Radio211397_PlaylistManager.class);
        fileManagerIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211397_playlist.json");
        Radio211397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(fileManagerIntent);
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise refreshSpinning
     * records the request, and onCreateOptionsMenu applies it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if it exists and drops any deferred spin request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Synch state with audio service state
     */
    private void updatePlaybackUi() {
        // Brings the controls in line with the service, but only when it holds this playlist. The
        // title is refreshed only when trackTitleView is null, as after playTrack, onStop or first
        // start.
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String timeText = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    setElapsedText(timeText);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing the callback first keeps a single one-second chain;
                            // otherwise each call would add another updater that ticks in
                            // parallel.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setElapsedText("0:00");
                }
                // The play/pause choice follows the service's live playing flag even when it has
                // no current track.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles the control buttons and indicators. Play sends the playlist's current index, or 0
     * without a playlist, with player type 3; pause and stop need only a connected service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                Radio211397.this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio211397.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio211397.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only while it holds this playlist;
                    // otherwise they just move this list's cursor and redraw the rows without
                    // playing.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                Radio211397.this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Radio211397.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                Radio211397.this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Radio211397.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                    // OFF when there is no playlist.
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
                    break;

            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, which can be the same instance, and
     * stores its name under "PLAYLIST_MODE" in the shared AudioActivity preferences. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service's setter and on this playlist, and stores it under
     * "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, away from
     * the UI thread, and returns whether any record changed. The activity field must be set before
     * execute, since doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio211397 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String file;
                int index;
                int len;
                // The two cache settings are read once per run, so a change made during the loop
                // applies on the next run.
                boolean cacheSetting = CacheSettings.isCacheEnabled();
                boolean autoContinueDownloadSetting = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds a matching playlist;
                    // AudioItem.empty() stands in as the playing item when it does not, so no row
                    // can match.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // scan early.
                    for (index = 0, len = activity.playlist.size(); index < len && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            file = audioItem.uri;
                            boolean currentItemMatch = audioItem.matches(playingAudioItem) && isPlaying;
                            // A downloaded flag is cleared when caching is disabled, when no file
                            // name is recorded, or when the file is missing from the cache path.
                            if (activity.audioCacheService.isDownloaded(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag if caching is disabled or the file is missing
                                    if (!cacheSetting ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED state without the flag is repaired: it is reset
                                    // to NONE if the file is unusable, or the flag is set if the
                                    // file exists.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cacheSetting ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            activity.audioCacheService.setDownloaded(file, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-continue on, queued entries restart downloading,
                                // except for live streams and items that cannot be downloaded.
                                if (autoContinueDownloadSetting && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadAudio(audioItem.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on a row that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isPlaying || !currentItemMatch) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (isPlaying && currentItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(file,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled; rows whose
                    // records need no change reach continue and leave changed untouched.
                    for (index = 0, len = activity.playlist.size(); index < len && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            file = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag if caching is disabled or the file is missing
                                    if (!cacheSetting || activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                    } else {
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cacheSetting || activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloaded(file, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for AsyncTask's Object type and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled or unchanged run leaves the list alone; otherwise every row is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Inflates the options menu. Share is pinned as an action or removed, and refresh is kept only
     * when needsRefresh is true, in which case any deferred spin starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev516441.app746246.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items count as handled unless a case says otherwise. The repeat items are unhandled without
     * a playlist, and unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If true, the item was handled here
        boolean handled = true;
        switch(item.getItemId()) {
            // The list position is saved before expanding, so refreshTrackList can scroll back to
            // it once the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            // Only a toast is shown here.
            case R.id.goto_current_track:
                Toast.makeText(Radio211397.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio211397.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Share text uses the service's now-playing text when the service has a track, plus
            // the item's uri when it has a web URL; otherwise it uses the playlist's current item,
            // and otherwise the app name. For example, now-playing "Jazz" with a web item gives
            // the listening_to text for "Jazz", a space, and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasWebUrl()) {
                        if (shareText.length() > 0)
                            shareText += " " ;
                        shareText += currentAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentAudioItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            default:
                handled = false;
                break;
        }
        // For unhandled items, the superclass's answer is returned as is.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Radio211397.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the controls and the list, restores the saved fields, and then either asks the
     * manager to load the playlist, leaves a running load alone, or builds the list directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211397_activity_title);

        // Fills the controls stub with the radio_controls layout; with NO_ID as the inflated id,
        // the inflated view keeps the id from its layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View panelView = stub.inflate();
            if (panelView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The row size does not depend on content, which lets RecyclerView skip relayout of the
        // whole list when items change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Set this when the items are all the same size and don't affect the recycler size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restores what onSaveInstanceState wrote under the same keys, including the track-info
        // state, the status text and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // A spin that was running before recreation is replayed by onCreateOptionsMenu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean delayPlayback = false;
        Intent intent = getIntent();

        if (intent != null) {
            // A launch from a notification delays playback, and an explicit "AutoPlayTrack" index
            // asks for a specific row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            delayPlayback = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that is not from a notification; recreation
        // and notification launches leave it off.
        autoPlayPending = (savedInstanceState == null && !delayPlayback ? true : false);

        // If the manager is already loading, no second load is sent, and the running one reports
        // through the receiver. The refresh flags are worked out here only on a fresh start,
        // because a restart already restored them.
        if (Radio211397_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio211397_track_types,
                        R.array.Radio211397_track_files);
                needsRefresh = playlistExpandable;
            }

            // The options menu isn't created yet, so set a flag to make it spin later
            if (Radio211397_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio211397_track_types,
                    R.array.Radio211397_track_files);
            // An expandable list is loaded from "Radio211397_playlist.json" with a maximum age of
            // 24*60*60*1000 = 86,400,000 ms; the age drops to 0 while track info is shown or being
            // fetched.
            if (playlistExpandable) {
                needsRefresh = true;

                // Max age is 24 hours, or zero while track info is shown or being loaded
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || pendingItem != null)
                    maxAgeMillis = 0;

                Intent fileManagerIntent = new Intent("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.action.LOAD", null, Radio211397.this, Radio211397_PlaylistManager.class);
                fileManagerIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211397_playlist.json");
                fileManagerIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(fileManagerIntent);
            }
            else {
                // A list that cannot be expanded is built directly from the four resource arrays,
                // with no manager, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio211397/radio_playlist_746246_516441_211397";
                playlistBuilder = playlistBuilder.addTracks(this,
                                                R.array.Radio211397_track_files,
                                                R.array.Radio211397_track_titles,
                                                R.array.Radio211397_track_descriptions,
                                                R.array.Radio211397_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes the controls take their color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * A background of -1 means no swatch color, so the controls' background is left as it is; the
     * foreground value is passed to applyToolbarColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    private int swatchColor;

    /**
     * Picks the primary color (given, or the toolbar theme's control color for -1), derives
     * secondaryColor from the theme's accent, and tints play, pause, stop, title and time with the
     * primary color.
     */
    private void applyToolbarColor(int primary) {
        // Set up colors; -1 means take them from the toolbar theme
        if (primary == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            primaryColor = primary;
        }
        // secondaryColor falls back to the primary color when no toolbar theme is found.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state and the refresh flags under the keys that onCreate reads. The
     * description scroll is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        if (pendingItem != null)
            outstate.putParcelable("GettingTrackInfo", pendingItem);

        outstate.putString("LastBad7Html", lastBadUrl);

        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outstate.putBoolean("NeedRefreshAction", needsRefresh);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /**
     * Set when the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refreshes the ad on restart, but only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    /**
     * Reads the stream mode, binds the player service once with a START intent of player type 3,
     * and registers the three receivers, each only if not already registered, before syncing the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getStreamMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent callingIntent = new Intent("com.mivorio.dev516441.app746246.audio.action.START", null, Radio211397.this, AudioService.class);
            callingIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
            bindService(callingIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when absent; onStop unregisters them and
        // nulls the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app746246.Radio211397.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so a later refreshTrackList
     * can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Undoes onStart in reverse. It saves an expandable list unless a save is already running,
     * cancels the cache task, unbinds, unregisters, stops the timers and forgets the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the list
        if (playlistExpandable && !Radio211397_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the async cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is guarded by the request flag, because unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the elapsed time updates and the blinking; onStart and the service's new
        // connection start them again
        if (blinkTimer != null)
            blinkTimer.stop();
        // The time view is left visible, so a blink that stopped mid-cycle cannot leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Forget old references to UI objects
        trackTitleView = null;
        // The seek bar and title view are looked up again after restart; while the seek bar is
        // null, the time text carries the updates.
        seekBar = null;

        stopRefreshSpinner();
    }


    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
     * while fetching. Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
     * showDialog(3) rebuilds it and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Radio211397.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio211397.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        default:
                                            showingTrackInfo = false;
                                            break;
                                    }
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio211397.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog, rather than only dismissing it, makes the next
                            // showDialog(3) rebuild it and prepare it again.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the loader for dialog 3. Both run on
     * each showDialog call, unlike onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogView) {
        super.onPrepareDialog(id, dialogView);
        switch (id) {
            case 2:
                // Each section, with its heading, line and text, is shown only when its text is
                // non-empty and hidden otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after layout,
                            // because the description's height is not known yet at this point.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Picks the loader. A live stream with a new uri gets a remote stream query, while
                // a repeated uri shows empty metadata at once; an asset is read from its file
                // descriptor, and anything else goes to ArtworkTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            Radio211397StreamInfoListener loadedListener = new Radio211397StreamInfoListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(loadedListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio211397TrackInfoListener onLoadedListener = new Radio211397TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(onLoadedListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String folder = playlist.folder;
                                // Asset paths join the playlist folder and the uri, so folder
                                // "radio" with uri "a.mp3" opens "radio/a.mp3", and an empty or
                                // null folder opens "a.mp3" itself.
                                AssetFileDescriptor afd = getAssets().openFd((folder != null && !"".equals(folder) ? (folder + "/" + item.uri) : item.uri));
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // plain info display for the item is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio211397PlainTrackInfo(this, item));
                                }
                            }
                        } else {
                            ArtworkTask artworkTask = new ArtworkTask(onLoadedListener);
                            trackInfoTask = artworkTask;
                            artworkTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item, an error display is posted in place of the info.
                        handler.post(new Radio211397TrackInfoError(this));
                    }
                }
                break;
        }
    }

    // Do the assignments and dialog creation on the UI thread
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The fetch state is cleared at once; the dialog work is posted to the handler so it runs
        // on the main thread even when a loader calls back elsewhere.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // Real metadata appends the song title after a blank line and builds a status
                    // block of online or offline, listeners, peak, maximum and bitrate, one per
                    // line; null or empty metadata gives the bare title and no block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        // For example, item title "T" with song "S" gives T, two line separators,
                        // then S; an empty song title leaves just "T".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? (item.title + delimiter + delimiter + metadata.getSongTitle()) : item.title);
                        trackInfoShoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + delimiter +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections,
                    // while the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll goes back to the top for new info, and the flag makes
                    // onPrepareDialog(2) fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Formats an item for sharing and wraps it in the listening_to string: the title with the
     * available artist, album and year in parentheses and the uri after it for web items, or just
     * the uri when there is no title.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                // Use artist, album and year if available
                String remoteArtist = audioItem.artist;
                String remoteAlbum = audioItem.album;
                String remoteYear = audioItem.year;
                boolean hasArtist = (remoteArtist != null && remoteArtist.length() > 0);
                boolean hasAlbum = (remoteAlbum != null && remoteAlbum.length() > 0);
                boolean hasYear = (remoteYear != null && remoteYear.length() > 0);
                // For example, title "Song" with artist "A" and album "B" gives "Song (A, B)";
                // with only a year "Y" it gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    hasTitle = true;
                    title += " (";
                    if (hasArtist) {
                        title += remoteArtist;
                        if (hasAlbum)
                            title += ", " + remoteAlbum;
                        if (hasYear)
                            title += ", " + remoteYear;
                    }
                    else if (hasAlbum) {
                        title += remoteAlbum;
                        if (hasYear)
                            title += ", " + remoteYear;
                    }
                    else if (hasYear) {
                        title += remoteYear;
                    }
                    title += ")";
                }
                // hasTitle is true on this path, so the uri is separated from the title by a
                // single space.
                if (audioItem.hasWebUrl()) {
                    if (hasTitle)
                        title += " ";
                    title += audioItem.uri;
                }
                result = title;
            }
            else {
                // Without a title the uri stands alone, and with neither the wrapped text is
                // formed from an empty string.
                String url = audioItem.uri;
                boolean hasUrl = (url != null && url.length() > 0);
                if (hasUrl) {
                    result = audioItem.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;

    }
}
