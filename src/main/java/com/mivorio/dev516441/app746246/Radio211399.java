/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * cache downloads through an AudioCacheService, and loading, expanding and saving of the playlist
 * through Radio211399_PlaylistManager. In onCreate the playlist is either built straight from
 * resource arrays or requested from the manager, whose broadcasts later install it, adapt it to
 * the service's current track and push it to the service. onStart binds the player and registers
 * three local receivers, and onStop saves, unbinds and unregisters them. Playback changes come
 * back through AudioServiceReceiver broadcasts and a one-second progress runnable, which update
 * the title, time text, seek bar and play/pause buttons. Row context menu actions lead to ringtone
 * setting behind two permission steps, sharing, a track info dialog filled by background lookups,
 * and cache downloads.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for row
 * clicks and row context menus, so every list and button action is handled in this class.
 */
public class Radio211399 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Dialog id for the finished track info dialog, built in onCreateDialog and filled from the
	 * track* fields in onPrepareDialog.
	 */
	static final int TRACK_INFO = 2;
	/**
	 * Dialog id for the indeterminate progress dialog; showing it is what starts a track info
	 * lookup, because onPrepareDialog launches the task for pendingItem.
	 */
	static final int GET_TRACK_INFO = 3;

	private int swatchColor;
	/* package */ String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set on connection and cleared on disconnection of cacheConnection; cacheService itself is
	 * not cleared on disconnect.
	 */
	private boolean cacheBound;
	/* package */ AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog's ScrollView; saved in onSaveInstanceState,
	 * restored in onCreate and applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These six fields hold the text of the track info dialog; setTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and an empty or null value
	 * hides that section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; saved as a parcelable so that after recreation the
	 * progress dialog's onPrepareDialog starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo.
	 */
	LoadTask currentTask;
	/**
	 * Volatile so a value written from any thread is seen by isNewUrl on the UI thread; a live
	 * stream whose URI equals it skips the remote lookup and shows empty metadata.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; it is consumed once, by
	 * whichever of setupList and onServiceConnected first sees both playlist and service.
	 */
	private boolean autoPlay;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it; it is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AsyncLoader cacheHandle;

	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate looks it up once and the share actions use it for the
	 * fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Pending ringtone request across asynchronous callbacks: type 1, 2 or 3 for ringtone,
	 * notification or alarm, which is also the permission request code, and the row index; -1 in
	 * either means nothing pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private StreamMode streamMode = StreamMode.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColor; accentColor keeps this start value only when
	 * no color can be taken from the toolbar theme.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and disconnect or onStop, while
	 * bindRequested is true from the bindService call until onStop unbinds; checking both keeps
	 * onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; when set it is
	 * used instead of the start-at-row-0 autoPlay behaviour.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service; besides storing the reference it reconciles playlists with
	 * the service and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and the result of get() may be null,
			// so the code below checks audioService before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshes title, time and buttons right away, since broadcasts sent before
			// registration or binding would have been missed.
			updateNowPlaying();

			// A track of this playlist that is already paused makes the time text blink, matching
			// the Paused branch of AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service holds a non-empty playlist matching ours, so its instance
			// is adopted to share indices and state; it holds none or an empty one, so ours is
			// handed over; or it holds another non-empty playlist, which is left untouched.
			if (playlist != null && audioService != null) {
				Playlist playlistInstance = audioService.getPlaylist();
				if (playlistInstance != null && playlistInstance.size() != 0) {
					if (playlist.matches(playlistInstance)) {
						// Use the service's instance of this playlist.
						playlist = playlistInstance;
						// Player type 3 is the value this activity passes on every play request,
						// the intents in onStart and onClick use it too.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistInstance);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// As in setupList, a playing track or a paused track of this playlist is left alone.
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				// A requested row wins over plain auto-play and returns early so row 0 is not
				// started as well. Example: launched with AutoPlayTrack 4 while the service is
				// stopped, or paused on another playlist, row 4 starts; if paused on this
				// playlist, the paused track is kept and only the flags are cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				// Plain auto-play starts row 0 under the same rule, so playback already running is
				// never interrupted.
				if (autoPlay) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the shared cache file and then merges
	 * this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio211399_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and cacheHandle; cacheService keeps its reference.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each tick toggles the time text's visibility, which makes the elapsed time blink while
	 * paused; stopBlinking stops the timer and restores the view.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position and reposts itself every 1000 ms only while the service is
	 * playing, so the chain ends by itself after pause or stop; updateNowPlaying removes pending
	 * runs before posting so only one chain exists.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none; the seek bar is still set to it
					// and the time shows "0:00".
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					// With a seek bar present the repost goes through the seek bar, otherwise
					// through the time text view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by album, artist and year in
	 * parentheses, skipping empty parts, then the web URL when the item has one, all wrapped in
	 * the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "News", no album, artist "Band", year "2001" gives "News (Band,
				// 2001)"; a title with none of the three stays "News".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				trackDesc = title;
				// Only items reporting a web URL get their URI appended, separated by one space.
				if (item.hasWebUrl()) {
					String pageLink = item.uri;
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += pageLink;
				}
			} else {
				// Without a title the URI alone is used; a null item or one with no title and no
				// URI leaves an empty description inside the string.
				String pageLink = item.uri;
				if (pageLink != null && pageLink.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * First step of setting a ringtone once write-settings access is known to be granted. The
	 * pending type and row are stored first because both the rationale dialog and the system
	 * permission request finish in later callbacks.
	 */
	private void requestRingtonePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		// Without storage permission the method returns early; onRequestPermissionsResult later
		// calls setAsSound with the stored row.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String text = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type, which is what
							// onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Radio211399.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionType);
							break;

						// The negative button shares this listener, as showConfirmDialog passes it
						// for both buttons, so declining lands here and drops the pending request.
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(text, onPositiveListener, onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				type);
			return;
		}
		// Permission already granted, so the sound is set now; a type outside 1 to 3 does nothing
		// but still clears the pending request.
		switch (type) {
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
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called by the lookup listeners when a result is ready; the task and item are cleared at
	 * once, and the dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO);
					setTrackInfo(item, result);
					// A new result always opens at the top of its text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the shuffle mode into both this activity's playlist and the service's playlist, which
	 * may be separate instances, and stores it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// A named preferences file, separate from the per-activity file used by savePreferences
		// and setupList.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null so they change the mode silently; the shuffle button passes a
		// message to confirm the change.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setPlaylistMode, but the service gets the repeat mode through its setter and the value
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746246.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turns a lookup result into dialog fields. The empty result is recognised by identity with
	 * TrackMetadata.empty(), and both it and null give just the item title and no stream section.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata result) {
		String shoutcast;
		if (result != null && result != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// The song title goes after a blank line. Example: item "Station A" with song "Blue"
			// gives "Station A", two line separators, then "Blue"; an empty song title leaves
			// "Station A".
			trackTitle = result.getSongTitle().length() > 0
				? item.title + separator + separator + result.getSongTitle() : item.title;
			// Five lines: online or offline status from a non-zero status field, current and
			// unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ separator + getString(R.string.metadata_max_listeners, result.maxListeners)
				+ separator + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so those dialog sections stay hidden;
		// the description comes from the item itself.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by the which argument; back
		// or outside touches go to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is shown, and pause only when the service is playing this very
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A service that is playing another playlist still shows the play button here.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or file name; otherwise the path is resolved by the service
	 * and checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Null URLs count as not new, so they never start a remote lookup.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Shown when the app may not change system settings; the positive button opens the system
	 * write-settings screen with request code 50, and onActivityResult resumes the ringtone flow
	 * from the stored pending values.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		final String text = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app only.
					intent.setData(Uri.parse("package:com.mivorio.dev516441.app746246"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(text, onPositiveListener, onCancelListener);
	}

	// Hands the reloaded playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// Nothing happens when no service is bound or no playlist arrived.
		if (audioService != null && updatedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds this activity's current playlist instance, its
				// index is left as is and only the state is copied.
				if (!audioServicePlaylist.isSameInstance(playlist)) {
					// A service on another playlist keeps its own playlist; the method returns
					// without setPlaylist.
					if (!audioServicePlaylist.matches(updatedPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item is still the
					// service's current item; otherwise the current item is looked up in the
					// reloaded playlist.
					int playingIndex = audioServicePlaylist.getCurrentIndex();
					if (playingIndex == -1
						|| !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							// Looked up first as an item, then by URI. Example: the service plays
							// the item at index 3 and the reload moves it to index 5, so 5 becomes
							// the current index.
							playingIndex = updatedPlaylist.indexOf(currentServiceItem);
							if (playingIndex == -1) {
								playingIndex = updatedPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					// An index that stays -1 or is out of range leaves the reloaded playlist's
					// index unchanged.
					if (updatedPlaylist.isValidIndex(playingIndex)) {
						updatedPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The reloaded playlist takes over the service's playback state so its rows show
				// the right status.
				updatedPlaylist.state = audioService.getState();
			}
			// Reached also when the service had no playlist at all, in which case the reloaded one
			// is simply handed over.
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast object so quick successive messages replace each other instead of queueing;
	 * empty messages are ignored.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 asks for the toolbar theme's control color; if the theme attribute is missing,
		// accentColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// The secondary color defaults to the accent and is replaced by the theme's accent color
		// when a toolbar theme exists.
		secondaryColor = accentColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order external storage, playlist, a valid row, a non-live item and a phone for
	 * ringtones, with a long toast for each failure, and only then asks SetRingtoneService to do
	 * the work.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
						return;
					}
					// A device with no phone cannot take a ringtone, but notification and alarm
					// sounds are still allowed.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
						return;
					}
					// The item, its playlist folder and the RingtoneManager type travel as extras;
					// the service reports back through the broadcasts SetRingtoneReceiver listens
					// for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG)
			.show();
	}

	/**
	 * Looks the time view up lazily and keeps it, and does nothing when the layout has no such
	 * view.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Starts a row: the playlist's current index is set before the service gets the playlist, then
	 * a play intent carries the row index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// This index change happens even when the item or service check below fails.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The item is read from the adapter rather than the playlist, so a missing adapter also
		// blocks playback.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Initiate playback of the selected track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", index);
			startService(intent);

			// Forgetting the title view makes updateNowPlaying look it up again and rewrite the
			// title, as it sets the title only when the view reference is null.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				// Binding to audioService will also update title text and play/pause UI.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Keeps the text in statusText as well, which is saved across recreation and compared with the
	 * no_track string.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards; the spinner shown at the end is hidden again on PLAYLIST_EXPANDED or an
	 * expanding error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio211399_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The manager receives this builder-only playlist, with id, modes and owner but no tracks,
		// through its static current-playlist slot before the intent is sent.
		builder.id = "Radio211399/radio_playlist_746246_516441_211399";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio211399_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio211399_track_files);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio211399_track_titles);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio211399_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio211399_track_types);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211399_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Attaches the playlist to the list, restores the scroll position and then runs any pending
	 * auto-play; when the service is not bound yet the flags stay set for onServiceConnected.
	 */
	private void setupList() {
		if (recycler == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so a reload
		// keeps the same adapter.
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio211399);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// "listIndex" is the first fully visible row written by savePreferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int trackPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackPosition);
			}
		}

		// Start the requested track if the service is not already playing this playlist
		if (playlist != null && audioService != null) {
			// A requested row comes first; either way a track already playing, or paused on this
			// playlist, is not replaced.
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlay) {
					return;
				}
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * Priority is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its state name and current
	 * index; nothing is stored before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so row 0 is stored
			// instead.
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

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
	 * Gate for most UI updates: true only when the service's playlist matches this activity's
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Needs both the timer and the view; the view is made visible since the last tick may have
	 * hidden it.
	 */
	private void stopBlinking() {
		if (blinker != null && timeText != null) {
			blinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules ringtones
	 * out.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before onCreateOptionsMenu has set refreshItem, the request is only remembered in
	 * refreshInProgress.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Zeroes the seek bar, looking it up lazily, and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Refreshes title, time, progress updater and buttons, but only while the service is on this
	 * playlist.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					// The title is written only when the view reference was dropped, as after
					// playTrack or onStop; otherwise broadcasts keep it current.
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				// Any queued updater run is removed before posting so two chains never tick at
				// once.
				if (audioService.isPlaying() && timeText != null) {
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the playlist through the manager's static slot and then asks it to save to the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.SAVE", null,
			this, Radio211399_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211399_playlist.json");
		// The static slot must be filled before the intent is handled, so it is set before
		// startService.
		Radio211399_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the recycler's no-position value, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the row, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if (canSetRingtone && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio211399_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission; the grant is rechecked
		// because the settings screen's result code does not report it.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Granted with a request pending, so the flow goes on to the storage permission
				// step; a refusal drops the pending request.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and asks it to play the current row, or row 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index reflects prev and next presses made while the service was
					// on another playlist.
					intent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				// While the service plays this playlist it moves the track; otherwise only this
				// playlist's current index moves and the rows are redrawn to show it.
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
				// toast.
				if (id == R.id.indicator_shuffle) {
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
				// playlist it starts from OFF.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set when the menu was built; -1 means the entry is
		// not a row action.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only stores the item and shows the progress dialog; onPrepareDialog starts
		// the lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GET_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1: // Ringtone
				// Each sound type asks for write-settings access first when missing;
				// requestRingtonePermission then handles storage access.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // Notification Sound
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // Alarm Sound
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // Share
				if (canShare) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text is built with describeNowPlaying and falls back to a
							// text naming the app.
							String desc = describeNowPlaying(audioItem);
							if (desc.length() == 0) {
								desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Downloads a non-live, downloadable item and gives the cache a PendingIntent that
			// plays this row through AudioService, plus one that loads the saved playlist JSON.
			case 11: // Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Every PendingIntent here gets its own request code from IdGenerator, so
						// it does not match and replace another one built from an equal intent.
						int requestCode = IdGenerator.nextId();
						Playlist playlistInstance = playlist;
						String title = audioItem.title;

						Intent actionIntent = new Intent("com.mivorio.dev516441.app746246.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.TRACK_INDEX", position);
						actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
						if (playlistInstance != null) {
							actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_ID", playlistInstance.id);
						}
						actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_MANAGER_PREFIX", Radio211399_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio211399_PlaylistManager.createLoadIntent(this, "Radio211399_playlist.json");
						actionIntent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
						if (autoplayIntent != null) {
							// With a cache service the request goes to it directly; otherwise the
							// same data goes in a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with the same checks, no playback afterwards.
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev516441.app746246.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancels a running download; it needs a live cache service as there is no intent
			// fallback.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14: // Play
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row that is the current track of this playlist inside
			// the service.
			case 16: // Pause selected, currently playing
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // Stop selected, currently playing
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// If the row is playing in the service, playback stops and its saved progress is
			// zeroed; otherwise only the progress is zeroed, which needs the cache service. Rows
			// are redrawn only after a change.
			case 18: // Stop and reset download progress
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file directly or through a DELETE intent when no cache service is
			// bound.
			case 19: // Delete cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev516441.app746246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app746246.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the event as consumed, even when its checks did nothing.
		return true;
	}

	/**
	 * Sets up controls and list, restores saved state, reads the launch intent, and then either
	 * builds the playlist from resources or waits for the playlist manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio211399_activity_title);

		{
			// The stub is filled with the radio control layout; if inflation yields nothing the
			// area is hidden.
			ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
			if (musicControlsStub != null) {
				musicControlsStub.setLayoutResource(R.layout.radio_controls);
				// NO_ID keeps the inflated layout's own root id instead of giving it the stub's
				// id.
				musicControlsStub.setInflatedId(View.NO_ID);
				if (musicControlsStub.inflate() == null) {
					musicControlsStub.setVisibility(View.GONE);
				}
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when a track info dialog was showing or a lookup was running; the playlist load
		// below then asks for a maximum age of zero.
		boolean getDetailsOnShow;
		if (savedInstanceState != null) {
			getDetailsOnShow = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = getDetailsOnShow;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a lookup was interrupted by recreation.
			if (pendingItem != null) {
				getDetailsOnShow = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			getDetailsOnShow = false;
		}
		boolean fromNotification;
		{
			Intent intent = getIntent();
			if (intent != null) {
				// "AutoPlayTrack" defaults to -1, meaning no requested row.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				fromNotification = intent.getBooleanExtra("fromNotification", false);
			} else {
				fromNotification = false;
			}
		}
		// Auto-play only for a fresh launch that did not come from a notification, so recreation
		// and notification taps keep current playback.
		autoPlay = savedInstanceState == null && !fromNotification;
		// If the manager is not already loading, an expandable playlist is requested from it and a
		// plain one is built here; if it is loading, the list arrives through the loaded
		// broadcast.
		if (!Radio211399_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio211399_track_types, R.array.Radio211399_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: a normal start asks for a file no older than one day, DAY_IN_MILLIS;
				// with a track info dialog showing or pending the maximum age is 0.
				long maxAgeInMillis = !showingTrackInfo && !getDetailsOnShow ? DateUtils.DAY_IN_MILLIS : 0L;
				Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.LOAD", null, this, Radio211399_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", "Radio211399_playlist.json");
				intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
				startService(intent);
			} else {
				// A non-expandable playlist comes straight from the four resource arrays and is
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio211399/radio_playlist_746246_516441_211399";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio211399_track_files, R.array.Radio211399_track_titles,
					R.array.Radio211399_track_descriptions, R.array.Radio211399_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		} else {
			// During an ongoing load only a fresh start computes the flags, as recreation restored
			// them from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio211399_track_types, R.array.Radio211399_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio211399_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				rotation = display.getRotation();
			}
		}
		// -1 uses the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two dialogs; their contents are filled in onPrepareDialog each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO:
			Dialog dialog;
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			return dialog;
		case GET_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and removes the dialog, so
					// the next request creates a fresh one.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the menu, shows share as an icon action when there is room or removes it, and keeps
	 * refresh only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed starts now that refreshItem is known.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the menu to the base class's three-argument variant with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and drops the pending item and service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position is saved first, then the playlist is rebuilt from resources.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The repeat entries count as handled only when a playlist exists; otherwise the base
		// class gets the item.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
		{
			String desc = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackDesc = audioService.getNowPlayingText();
				// The service's now playing text is used unless it equals the no_track text, and
				// the current item's web URL is appended when present.
				if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, trackDesc);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUrl()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				desc = describeNowPlaying(playlist.getCurrentItem());
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are stored each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * Fills the dialog about to be shown: for TRACK_INFO the five text sections, and for
	 * GET_TRACK_INFO it starts the lookup that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five sections shows its heading, divider and text only when the text is
		// non-empty, and hides all three otherwise; the title falls back to a fixed string.
		if (id == TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
						: getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackArtist);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackAlbum);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackYear);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackShoutcast);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				viewText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackDescription);
						viewText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, after the text has
						// been laid out, so the offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == GET_TRACK_INFO) {
			// Runs on every showing, including the one after recreation, so an interrupted lookup
			// restarts from the restored pendingItem.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get a remote lookup unless their URI equals lastBadUrl, in which
				// case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						RemoteInfoTask.ResultListener resultListener = new Radio211399StreamInfoListener(this, item);
						RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				InfoListener resultListener = new Radio211399TrackInfoListener(this, item);
				// Bundled assets are read through a file descriptor opened from the playlist
				// folder; other items go to an ArtworkTask on their URI.
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultListener);
					currentTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist.folder;
						// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException exception) {
						exception.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio211399PlainTrackInfo(this, item));
						}
						return;
					}
				}
				ArtworkTask artworkTask = new ArtworkTask(resultListener);
				currentTask = artworkTask;
				artworkTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item, for example after the lookup was cleared, posts an error display.
			if (handler != null) {
				handler.post(new Radio211399TrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission and use the row stored there; an
	 * empty result array, as after an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every result, including codes passed to the base
		// class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ads are refreshed on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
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

	/**
	 * Marks that a configuration change is keeping a non-configuration instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog fields, the lookup in progress, the refresh flags and the title
	 * text for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows; otherwise the key is absent
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getStreamMode(this);

		// Bind audio service
		if (!serviceBound && !bindRequested) {
			// The START intent with player type 3 binds and creates the service if needed;
			// onServiceConnected finishes the setup.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app746246.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so repeated starts never register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app746246.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Updates the UI at once if the service is still bound from before.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist, cancels cache syncing, unbinds, unregisters the receivers, and
	 * stops blinking and progress updates.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving, so saves do not pile up.
		if (playlistExpandable && !Radio211399_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind that was issued but has not connected yet, so it is always
		// undone here.
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		if (blinker != null) {
			blinker.stop();
		}
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
			timeText.setVisibility(View.VISIBLE);
		}
		// Dropping the cached views makes the next updateNowPlaying look them up again and rewrite
		// the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
		// -1 means no vibrant color, so the controls keep their background; primaryColor may also
		// be -1, which applyToolbarColor treats as the theme default.
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions, success and error.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app746246.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app746246.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists sent by the manager: a loaded or expanded playlist replaces the
	 * activity's one, a missing file triggers an expansion, and errors may hide the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one matching the old playlist.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the old playlist's shuffle mode carries over,
				// while repeat always restarts at OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Radio211399_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// setupList rebinds the adapter and runs pending auto-play; the playlist is
					// then saved back to its JSON file.
					setupList();
					savePlaylist();

					// A service that held no playlist or the old one is given the new instance.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, without saving here, as the expand request already asked
			// the manager to save; the refresh spinner is hidden afterwards.
			if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Radio211399_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
				return;
			}
			// PLAYLIST_SAVED does nothing; only ERROR is handled, and only an expanding error
			// hides the refresh spinner.
			if (!"com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the UI and ignores all of them unless the service is on this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev516441.app746246.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app746246.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and zeroed progress, Stopped resets everything
				// and blanks the title unless it shows no_track, Playing restarts progress
				// updates, and Paused makes the time blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Each state change redraws the rows so their playback indicators follow.
				RecyclerView.Adapter rv = recycler.getAdapter();
				if (rv != null) {
					rv.notifyDataSetChanged();
				}
				return;
			}
			// The position defaults to 0 when the extra is missing; the seek bar is updated only
			// when it has been looked up.
			if ("com.mivorio.dev516441.app746246.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
					return;
				}
				int seekPos = intent.getIntExtra("com.mivorio.dev516441.app746246.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPos));
				return;
			}
			if ("com.mivorio.dev516441.app746246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; text arriving while the service is
				// stopped is blanked unless the title already shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
				return;
			}
			// TRACK_CHANGED does nothing here; an ERROR message replaces the title text.
			if (!"com.mivorio.dev516441.app746246.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev516441.app746246.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache service's per-track flags in line with the files on disk, the cache
	 * settings and current playback on a background thread, then redraws the rows if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be assigned before execute, since doInBackground dereferences it straight away.
		 */
		Radio211399 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean didChange = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// isCurrentItem only counts together with this flag below, so the empty item
					// used for another playlist never marks a row.
					boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// The loop checks isCancelled on every row, so cancellation in onStop ends the
					// scan early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A row flagged as downloaded loses the flag when caching is off
								// or its file is gone.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										// Cache is no longer enabled, or cache file has been deleted.
										// Update database to clear "cached" flag.
										activity.cacheService.setDownloaded(fromUri, false);
										didChange = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A row in DOWNLOADED state without the flag gets the flag if
									// the file exists with caching on, and is reset to NONE
									// otherwise.
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										// Cache is enabled and cached file still exists.
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										// Cache may not be enabled, or cached file has been deleted.
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading only with auto-download on and for
								// downloadable, non-live items; rows marked PLAYING or STREAMING
								// that are not the current track become STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadAudio(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistIsPlaying || !isCurrentItem)) {
									// This leaves at most the current track of this playlist
									// marked as playing or streaming.
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}

							// The current track's status is then set from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused, and left unchanged
							// when stopped.
							if (playlistIsPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									didChange = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and DOWNLOADED states are
					// reconciled; playback statuses are not touched.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								didChange = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The change flag is boxed because the task's result type is Object.
			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean didChange = ((Boolean) result).booleanValue();
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && didChange && activity.recycler != null) {
				RecyclerView.Adapter rv = activity.recycler.getAdapter();
				if (rv != null) {
					rv.notifyDataSetChanged();
				}
			}
		}
	}
}
