/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches by action to
 * loadPlaylist, the inline expansion code, or savePlaylist. Each step records its progress through
 * setStatus, which also writes the status to shared preferences so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. The playlist last loaded or expanded is
 * kept in a static field that EXPAND and SAVE take as their input. Without one, they report
 * ERROR_EXPANDING or ERROR_SAVING. Cancellation arrives through onStartCommand on the main thread,
 * and the worker sees it through the volatile fields.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio211399_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it after their work and then report a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.";
	}

	/**
	 * Creates an IntentService.
	 */
	public Radio211399_PlaylistManager()
	{
		super("Radio211399_PlaylistManager");
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the running loader or
	 * builder at once instead of waiting behind the work it is meant to stop. The CANCEL intent is
	 * still handed to super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.LOAD", null, context, Radio211399_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results, and sets the status that explains why:
	 * STALE, ERROR_LOADING or NOT_FOUND. For example, with maxAgeMillis 86,400,000 and a stored
	 * timestamp 90,000,000 ms before now, age exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					if (0 < maxAgeMillis)
					{
						if (age < 0 || age > maxAgeMillis)
						{
							// Backwards wrt system clock, or older than we want...
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							return null;
						}
					}
					// Only read after the loader succeeded and the age check passed; the loaded
					// playlist is also passed to AudioService here.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than a generic load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success, sends PLAYLIST_SAVED with the filename. On bad input or an IOException, sends
	 * ERROR carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Holding the save in the loader field matters for onDestroy, which leaves the loader
		// alone while the status is SAVING so a write in progress is not cancelled.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status as it is when this runs, so callers must call setStatus
	 * first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving for these checks.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String stringStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stringStatus);
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
				// The one-day default is 86,400,000 ms and applies only when the extra is missing.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", /* one day */24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// If any cancel flag was raised during the load, a playlist that loaded anyway is
				// dropped. currentPlaylist keeps its old value, and CANCELLED_LOADING is reported.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled()))
				{
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the input for later EXPAND and SAVE requests.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						loadedIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());
						loadedIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = playlistToExpand.id;
				Playlist expandedPlaylist;
				// All four resource ids are needed; Resources.getStringArray throws for an id that
				// is not a string-array resource.
				int filesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is set and the filename is not empty;
				// savePlaylist separately rejects a null name.
				boolean saveAfterExpanding = !"".equals(filename);
				saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					expandedPlaylist = null;
					return;
				}
				else if (playlistToExpand == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					Resources res = getResources();
					if (res == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						// The builder keeps the source playlist's id and name and copies its
						// artist, album, description and artwork. The tracks come from the four
						// parallel resource arrays.
						builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (builder == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.artist = playlistToExpand.artist;
							builder.album = playlistToExpand.album;
							builder.description = playlistToExpand.description;
							builder.artworkUrl = playlistToExpand.artworkUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that arrived while tracks were being added or built; the result
				// is then discarded even if one was produced.
				if (this.builder != null && this.builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.notifyPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE writes the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding)
					{
						// Runs on the same worker thread after the EXPANDED broadcast, so
						// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
			else if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before reading the playlist, so isSaving reports true for the whole save.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.mivorio.dev516441.app746246.Radio211399.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled before onHandleIntent is called, in onStartCommand
			}
		}
	}
}
