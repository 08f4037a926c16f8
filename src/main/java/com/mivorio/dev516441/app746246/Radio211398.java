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
 * The activity is its own click listener for the play, pause and stop buttons and for the list
 * rows, and it builds each row's context menu through the adapter callback. The group id of each
 * context-menu entry selects the action and the item id carries the row position.
 */
public class Radio211398 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Overwritten by applyToolbarTheme during onCreate with the toolbar theme's accent colour,
     * which is derived from themeColor, so its starting value only matters before that call.
     */
    private int accentOrThemeColor = -536870913;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it in and the
     * share actions use it for their fallback text when no track text can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It and
     * permissionTrackIndex survive the trip through the system settings screen and the permission
     * prompt, and every outcome path resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; read by
     * onRequestPermissionsResult and onActivityResult, so it must be set before any permission
     * request is issued.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * One Toast instance is reused so that a new message replaces the text of the one already
     * showing instead of stacking another toast behind it.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * uses it to choose between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop knows an unbind is owed.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Flipped on every blink tick; together with blinkTimer it alternates the elapsed-time text
     * between visible and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * info-fetch error paths post through it to touch dialogs there.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; cleared once
     * the service connection or refreshTrackList has acted on it.
     */
    private int autoPlayTrackIndex = -1;
    private static boolean ready = true;
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;
    private AudioService audioService;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; saved across recreation
     * and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by isNewUrl to decide whether a live stream's remote info is fetched; it is
     * saved and restored under the "LastBad7Html" key. Being volatile, a write from another thread
     * is visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Item whose track info is being fetched; saved in onSaveInstanceState so a recreated activity
     * knows a fetch was in flight and asks for a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the info dialog's description, restored by onPrepareDialog so a rotation
     * keeps the reader's place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    LoadTask currentTask;
    private AsyncLoader pendingLoader;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True on a fresh launch that did not come from the notification; asks for track 0 to start
     * once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean configRetained;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it when the refresh item appears; also saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Callers start the timer
     * when playback pauses and stop it when playing, preparing or stopped, setting the view back
     * to VISIBLE themselves so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Keeps audioService in step with the bound service; most playback calls in this class are
     * skipped while that reference is null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cls, IBinder binder) {
            // The binder carries a reference to the service instance; its result is checked
            // against null before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, so a reopened screen immediately reflects a
            // track that is already playing.
            refreshNowPlayingUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // If the service already holds a non-empty playlist equal to this one, the service's
            // instance is adopted so the list shows the service's current index and state; a
            // non-empty but different service playlist is left untouched so unrelated playback is
            // not disturbed.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Every place in this class that hands a playlist to the service, and the
                        // START and PLAY intents, use player type 3, so any new path should use
                        // the same value.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service has no playlist, or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Computed after the possible hand-over above, so a playlist just given to the
                // service counts as current.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or paused on a
                // different playlist, so reopening the screen never interrupts current playback.
                // An explicit index wins over autoPlayPending and both are cleared either way; for
                // example AutoPlayTrack=2 while the service plays another playlist starts nothing
                // and clears both.
                if (autoPlayTrackIndex >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName cls) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the cache's data file and merges this screen's own cache file into
     * it; on disconnection the cache reference flag drops and pendingLoader is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio211398_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Yields "radio_event", built by lower-casing the activity type name.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as "title (artist, album, year)" plus the web URL when the item has one.
     * Parts are comma-separated only between those present: title "Song" with artist "A" and year
     * "1999" gives "Song (A, 1999)", album "B" alone gives "Song (B)". With no title the item's
     * URI is used. The assembled text, possibly empty, is then formatted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;
                boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
                boolean hasAlbumYear = ((albumYear != null) && (albumYear.length() > 0));
                nowPlayingText = trackTitle;
                boolean hasArtistAlbumYear = hasArtistName || hasAlbumName || hasAlbumYear;
                if (hasArtistAlbumYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtistName) {
                        nowPlayingText = (nowPlayingText + artistName);
                        if (hasAlbumName) {
                            nowPlayingText = (nowPlayingText + ", ");
                            nowPlayingText = (nowPlayingText + albumName);
                        }
                    }
                    else if (hasAlbumName) {
                        nowPlayingText = (nowPlayingText + albumName);
                    }
                    if (hasAlbumYear) {
                        // the separator is only needed after an artist or album name
                        if (hasArtistName || hasAlbumName) {
                            nowPlayingText = (nowPlayingText + ", ");
                        }
                        nowPlayingText = (nowPlayingText + albumYear);
                    }
                    nowPlayingText = (nowPlayingText + ")");
                }

                // The URL is appended after a space only when text precedes it, so an item with a
                // web URL but no other parts gets no leading space.
                if (item.hasWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = (nowPlayingText + " ");
                    }
                    nowPlayingText = (nowPlayingText + item.uri);
                }
            }
            else {
                trackTitle = item.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Shuffle mode is taken from this screen's playlist first, then from the service, and
     * SEQUENTIAL is the default when neither exists; new playlists are built with this value so a
     * chosen mode survives a reload.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. The ringtone menu entry and setAsSound both depend
     * on this answer.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Second step of the set-as-sound flow. The request is stored in the fields first because the
     * dialog callbacks and onRequestPermissionsResult read it from there. With storage permission
     * already granted the sound is set at once (1 ringtone, 2 notification, 3 alarm) and the
     * fields are cleared; otherwise a rationale dialog or a direct permission request follows, and
     * the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the code from the field, not the parameter, so the request
                                // uses whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Radio211398.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, drops the pending
                                // request so a later permission result cannot act on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
     * only newer versions need the runtime check.
     */
    private boolean canWriteSystemSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * First step of the set-as-sound flow when system settings are not yet writable. OK opens the
     * system's write-settings page for this package with request code 0x32; onActivityResult
     * checks that code and, if the permission was granted, continues into
     * requestStoragePermissionAndSet with the stored request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings page opened is the
                        // one that grants this app's permission.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app746246"));
                        startActivityForResult(intent, 0x32);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * The same listener is attached to both buttons; it tells them apart by the which argument,
     * and dismissing the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, because after loading
     * they may be separate objects, and stores it under PLAYLIST_MODE. commit writes
     * synchronously, so the value is on disk when the method returns. Passing null or an empty
     * message changes the mode silently, as the options-menu paths do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // we need a reference to the SharedPreferences to store the playlist mode
        final String PREFS_NAME = "com.mivorio.dev516441.app746246.AudioActivity";
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through its setter and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // we need a reference to the SharedPreferences to store the playlist repeat mode
        final String PREFS_NAME = "com.mivorio.dev516441.app746246.AudioActivity";
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * statusText keeps the last title shown so it can be saved across recreation and compared with
     * the no-track text when playback stops. The view is looked up lazily because onStop and
     * playTrackAt clear the cached reference.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Ignores null or empty messages; the single cached Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setTimeText(String newText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newText);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadUrl; with lastBadUrl null, any
     * non-null URL counts as new. onPrepareDialog fetches remote stream info only for new URLs.
     */
    private boolean isNewUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadUrl);
    }

    /**
     * Completes a track-info request: the task references are cleared at once, then the dialog
     * work is posted to the main thread, whatever thread calls this. The progress dialog (id 3) is
     * removed, the info fields are filled and the info dialog (id 2) is shown; artist, album and
     * year are blanked so onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info = "";
                    // A null result, or the object TrackMetadata.empty() returns (compared by
                    // reference), shows only the item title and description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A known song title is placed under the station title after a blank
                            // line, e.g. "Station\n\nSong".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream details are five lines joined by the platform line separator:
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate.
                        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info += newLine;
                        info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        info += newLine;
                        info += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        info += newLine;
                        info += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        info += newLine;
                        info += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top so a new item's description is not shown part-way
                    // down.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles a freshly loaded playlist with the service before handing it over. If the service
     * holds another object that does not match the new playlist, it is playing something else and
     * nothing changes. If it matches, the service's current index is carried over, or recovered by
     * looking the current item up in the new list, first as an item and then by URI. The playback
     * state is copied in any case so rows draw correctly.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; e.g. index 4 naming another item falls back to the
                    // lookup, which might find the current item at 2.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a current item missing from the new list
                    // leaves the new playlist's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Binds the playlist to the list: the adapter is created on first use and gets the new
     * playlist afterwards. The saved scroll position from savePlaybackState is restored, then any
     * pending auto-play is consumed with the same rules as the service connection, because
     * whichever of the two runs second is the first to see both the playlist and the service.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211398));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState in onPause and before a refresh; a fresh
        // install scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        boolean isCurrentPlaylist = false;
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from its sources. A track-less playlist
     * with this screen's id and modes is published through the manager's static slot, and the
     * resource-array ids and file name travel as extras. SAVE_AFTER_EXPANDING asks the manager to
     * save the result; PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio211398_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must equal the id used when the playlist is built in onCreate, since playlists are
        // compared with matches across load and expand.
        builder.id = "Radio211398/radio_playlist_746246_516441_211398";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio211398_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio211398_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio211398_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio211398_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio211398_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME",
                "Radio211398_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean needDelayedProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needDelayedProgress = false;
        }
        startProgressWhenReady = needDelayedProgress;
    }

    /**
     * Also clears the deferred flag so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 means derive the control colour from the toolbar_theme attribute; any other value is used
     * as given, as onToolbarSwatchReady does with the title colour. If -1 is passed and the
     * attribute is missing, themeColor keeps its previous value. The accent colour is derived from
     * the result, and the play, pause and stop icons and the title and time texts are tinted with
     * themeColor.
     */
    private void applyToolbarTheme(int newThemeColor) {
        if (newThemeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            themeColor = newThemeColor;
        }
        accentOrThemeColor = themeColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentOrThemeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeAttr), themeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, since the
     * SAVE intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.SAVE",
                null, this, Radio211398_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME",
                "Radio211398_playlist.json");
        Radio211398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Moves the cursor and starts the chosen row. The cursor moves even if nothing can play. The
     * title view cache is cleared on purpose: refreshNowPlayingUi sets the title only when that
     * reference is null, so this makes it show the new track. Without a bound service the
     * connection callback refreshes the UI once binding completes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so an index the adapter
        // cannot resolve plays nothing.
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio211398.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its menu label; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getSoundTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Stores the first fully visible row (0 when none is) plus, when a playlist exists, its
     * playback state name and current index, in the activity's private preferences. Called from
     * onPause and before an expand so refreshTrackList can scroll back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Does nothing unless the service plays this screen's playlist. The elapsed time comes from
     * the service's position, with -1 shown as "0:00". While playing, the one-second updater is
     * removed before being posted again so repeated calls keep a single polling chain instead of
     * stacking several.
     */
    private void refreshNowPlayingUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            int duration = -1;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                duration = audioService.getPosition();
                setTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for ringtones; each failure shows a long toast naming the problem. When all pass,
     * SetRingtoneService receives the item, the playlist's folder and the sound type, and reports
     * back with the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False when either the service or the playlist is missing; true when the service's playlist
     * matches this one. Most service-driven UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.matches(servicePlaylist);
        }
        return isCurrent;
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; otherwise the
     * play button shows, so at most one of the two is visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isCurrent = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                isCurrent = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second: the seek bar (when present) and the time text take the
     * position, and -1 shows as "0:00". It posts itself again only while the service reports
     * playing, so the chain ends by itself on pause or stop; refreshNowPlayingUi restarts it.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu only for a valid position. Each entry's group id names the action that
     * onContextItemSelected performs and its item id is the row position: 6 info (only with a real
     * item), 1 ringtone (also needs a phone), 2 notification sound, 3 alarm, 4 share. The allow
     * flags decide which sound entries appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app746246.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to LOAD, EXPAND and SAVE. PLAYLIST_NOT_LOADED falls
     * back to an expand, and ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isAfterReplacePlaylist = false;
            if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no playlist or held the old one; in that case the service is switched to the
                // new object.
                isAfterReplacePlaylist = (audioService != null) && 
                                         ((audioService.getPlaylist() == null)
                                          || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced so the old playlist's shuffle mode carries
                // over; repeat is reset to OFF on every load.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio211398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    // A loaded playlist is saved back at once; the expanded branch below skips
                    // this because expandPlaylist already asked for saving after expansion.
                    savePlaylistFile();
                    if (isAfterReplacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isAfterReplacePlaylist = (audioService != null) && 
                                         ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio211398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    if (isAfterReplacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when no playlist came back, so a failed expansion does
                // not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for anything
                    // else.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's playlist; broadcasts about other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf rejects anything else,
                // including a missing value.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the UI, which also restarts the one-second progress
                        // polling, then ends any blinking with the time left visible.
                        refreshNowPlayingUi();
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets the progress
                    // to zero before the position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A real track title is cleared on stop, but the no-track text is kept so
                        // the empty-state message survives.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Rows are redrawn after every state change so the per-row playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, 0 when missing.
                position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. While stopped, a new title is blanked
                // unless the screen already shows the no-track text, matching the Stopped handling
                // above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (! statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app746246.broadcast.ERROR".equals(action)) {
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
     * Reconciles cache records with files on disk and with playback, off the main thread, and
     * returns whether anything changed. For each track: a downloaded flag whose file is missing,
     * or with caching disabled, is cleared; a DOWNLOADED state without the flag gets the flag or
     * falls back to NONE. isCancelled is checked every iteration, so the cancel(true) in onStop
     * ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio211398 host;
        @Override
        protected final Object doInBackground(Object... params) {
            boolean isDirty = false;
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                boolean cacheSetting = CacheSettings.isCacheEnabled();
                boolean autoContinueDownloadSetting = CacheSettings.isAutoDownloadEnabled();
                boolean serviceExists = (host.audioService != null);
                boolean isCurrentPlaylist = false;
                AudioItem currentTrackItem = null;
                if (serviceExists) {
                    isCurrentPlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's item; isCurrentTrackItem only
                    // matters when isCurrentPlaylist is also true.
                    currentTrackItem = (isCurrentPlaylist) ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = host.playlist.size();
                    for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentTrackItem = item.matches(currentTrackItem);
                            if (host.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // A cached file counts only with caching enabled and a
                                    // non-empty file name that exists at the path the cache
                                    // service resolves.
                                    boolean cachedFileUsable =(cacheSetting &&
                                                                (host.audioCacheService != null) &&
                                                                (cacheItem.fileName != null) &&
                                                                (cacheItem.fileName.length() > 0) &&
                                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (! cachedFileUsable) {
                                        host.audioCacheService.setDownloaded(trackUrl, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileUsable =(cacheSetting &&
                                                                (host.audioCacheService != null) &&
                                                                (cacheItem.fileName != null) &&
                                                                (cacheItem.fileName.length() > 0) &&
                                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (cachedFileUsable) {
                                        host.audioCacheService.setDownloaded(trackUrl, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-continue on, queued downloads restart, but only for
                                // downloadable items that are not live streams.
                                if (autoContinueDownloadSetting && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadAudio(item.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    if (! (isCurrentPlaylist && isCurrentTrackItem)) {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // mark as it is.
                            if (isCurrentPlaylist && isCurrentTrackItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file consistency checks run; play-state marks are
                    // left as they are.
                    int trackCount = host.playlist.size();
                    for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (host.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileUsable =(cacheSetting &&
                                                                (host.audioCacheService != null) &&
                                                                (cacheItem.fileName != null) &&
                                                                (cacheItem.fileName.length() > 0) &&
                                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (! cachedFileUsable) {
                                        host.audioCacheService.setDownloaded(trackUrl, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileUsable =(cacheSetting &&
                                                                (host.audioCacheService != null) &&
                                                                (cacheItem.fileName != null) &&
                                                                (cacheItem.fileName.length() > 0) &&
                                                                (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (cachedFileUsable) {
                                        host.audioCacheService.setDownloaded(trackUrl, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }
            return new Boolean(isDirty);
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            if ((!isCancelled()) && isDirty && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code 0x32 is the write-settings page opened by requestWriteSettingsAndSet. The
     * result code is not consulted; the grant is read back with canWriteSystemSettings, and only a
     * complete pending request continues into the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x32) {
            if (canWriteSystemSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators. Play hands this playlist to the service and
     * plays its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio211398.this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio211398.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio211398.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only this screen's cursor moves and the rows are redrawn, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio211398.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio211398.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, and
                // toasts the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                String message = "";
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; NO_POSITION goes to the superclass. Handled groups fall through to
     * return true even when their conditions skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed) {
                    // Writable system settings go straight to the storage-permission step;
                    // otherwise the write-settings dialog comes first and onActivityResult resumes
                    // the flow.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    }
                    else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    }
                    else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    }
                    else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to a "listening to" text naming the app when no track
                            // text was produced.
                            if (nowPlayingText.length() == 0) {
                                String appTitle = AppInfo.getAppName(this, appNameResId);
                                nowPlayingText = getString(R.string.listening_to, appTitle);
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            startActivity(intent);
                        }
                        else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                AudioItem info = null;
                if (playlist != null) {
                    info = playlist.getItem(position);
                    if (info != null) {
                        info.type.isLiveStream();
                        // The item is stashed before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the matching info fetch.
                        pendingTrackItem = info;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download that starts playback when it finishes: the PLAY intent for
            // AudioService carries the index, player type, playlist id, manager prefix and title,
            // plus a second PendingIntent that reloads the playlist file. Fresh request codes from
            // IdGenerator.nextId keep these PendingIntents from being merged with earlier ones,
            // since getService with flags 0 returns an existing matching PendingIntent with its
            // old extras.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app746246.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio211398_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app746246.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio211398_PlaylistManager.createLoadIntent(this, "Radio211398_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // request goes to AudioCacheService as a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        String msg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: no autoplay, and live streams or non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the entry is handled with no
            // effect.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the row is the current track of the service's
            // playlist, so a stale menu cannot pause unrelated playback.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets saved progress to 0. On the track now playing, playback is stopped first; on
            // other rows only the cached progress changes, which needs a bound cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly through a bound cache service, or by sending a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in this order: controls, list, restored state, playlist source, theme.
     * The list and its layout manager must exist before refreshTrackList runs in the synchronous
     * branch below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio211398_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so play, pause
            // and stop can be found below.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // needsFreshTracks is set when the info dialog was showing or a fetch was pending, which
        // forces the load below to ignore any cached playlist.
        boolean needsFreshTracks = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsFreshTracks = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsFreshTracks = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a brand-new launch that did not come from the notification,
        // so recreation and notification taps never start a track.
        autoPlayPending = ((savedInstanceState == null) && (! fromNotification)) ? true : false;

        // When the manager is already loading, only the flags and the spinner are restored and the
        // running load's broadcast supplies the playlist.
        if (! Radio211398_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio211398_track_types, R.array.Radio211398_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Cached playlists up to one day old are reused: 24 × 60 × 60 × 1000 = 86,400,000
                // ms, which fits in an int before widening; 0 forces a fresh load.
                long maxValidMilliSecs = 24 * 60 * 60 * 1000;
                if ((showingTrackInfo) || (needsFreshTracks)) {
                    maxValidMilliSecs = 0;
                }

                Intent serviceIntent = new Intent("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.LOAD",
                        null, this, Radio211398_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211398_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxValidMilliSecs);

                startService(serviceIntent);
            }
            else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio211398/radio_playlist_746246_516441_211398";
                builder = builder.addTracks(this, R.array.Radio211398_track_files,
                        R.array.Radio211398_track_titles,
                        R.array.Radio211398_track_descriptions,
                        R.array.Radio211398_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio211398_track_types, R.array.Radio211398_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio211398_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        // -1 tells applyToolbarTheme to derive the colour from the toolbar theme, because the
        // toolbar swatch is not known yet.
        final int FIRST_TIME = -1;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(FIRST_TIME);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the "getting track info" progress
     * dialog. Each is created once and reused until removeDialog; onPrepareDialog refills it on
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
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
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so the
                // next request creates a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action with its icon when enabled, otherwise removed. The refresh item
     * stays only for expandable playlists, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Cancels any info fetch and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen keeps no "go to current track" target, so the item only reports that
            // there is none.
            case R.id.goto_current_track:
                String nothingPlaying = getString(R.string.no_current_track);
                Toast.makeText(this, nothingPlaying, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshTrackList can restore it after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                String title;
                // Prefers the service's now-playing text, skipping the no-track text, plus the
                // current item's web URL; otherwise describes this playlist's current item; and
                // falls back to the app name when both give nothing.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if ((info != null) && info.hasWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + info.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
                    AudioItem info = playlist.getCurrentItem();
                    text = buildNowPlayingText(info);
                }
                if (text.length() == 0) {
                    title = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio211398.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (! handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause so a later refreshTrackList can scroll back.
        super.onPause();

        savePlaybackState();
        configRetained = false;
    }

    /**
     * Fills dialogs just before they show. For id 2 each section's heading, divider and text are
     * shown together only when the text is non-empty. For id 3 the matching fetch is started from
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) );
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views are
                                // laid out and the scroll range is known; scrolling earlier would
                                // have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream with a new URL fetches remote stream info; otherwise the
                        // dialog shows the item's own title without a network request.
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            Radio211398StreamInfoListener remoteListener = new Radio211398StreamInfoListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
                            currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        Radio211398TrackInfoListener listener = new Radio211398TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            currentTask = assetTrackInfoTask;
                            try {
                                String assetName = item.uri;
                                String folder = playlist.folder;
                                // Assets are opened under the playlist folder when one is set,
                                // e.g. folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                if ((folder != null) && (! "".equals(folder))) {
                                    assetName = (folder + "/" + assetName);
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio211398PlainTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            ArtworkTask artworkTask = new ArtworkTask(listener);
                            currentTask = artworkTask;

                            artworkTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (mainHandler != null) {
                    mainHandler.post(new Radio211398TrackInfoError(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet; a grant sets the stored track as the
     * matching sound and a denial does nothing. The pending request is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this recreation is a configuration change; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The description scroll is read from
     * the live view only while the info dialog is showing; otherwise no scroll key is written and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio211398_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the service unless a bind is already in progress, with the START action and player
     * type 3, and registers the three local receivers. Each receiver is nulled in onStop, so every
     * start registers a fresh one. The closing refresh covers a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamMode(this);

        if(! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev516441.app746246.audio.action.START",
                                           null, Radio211398.this, AudioService.class);
                intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app746246.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio211398.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter
                = new IntentFilter("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio211398.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter
                = new IntentFilter("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio211398.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        refreshNowPlayingUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds, unregisters the receivers, ends blinking and progress polling with the time
     * left visible, and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio211398_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding depends on serviceBinding, which is set when bindService is called, so a bind
        // still waiting for its connection is also released.
        if (serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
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

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no background colour was found, so only the colours from the theme are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout llBottom = (LinearLayout) findViewById(R.id.music_controls);
            if (llBottom != null) {
                llBottom.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
