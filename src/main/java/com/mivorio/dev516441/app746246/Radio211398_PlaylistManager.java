package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread.
 * <p/>
 * Outcomes are reported through local broadcasts, and the current state is
 * kept in shared preferences so that it can be queried by other components.
 * Cancelling is handled in onStartCommand().
 */
public class Radio211398_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Factory method for creating an Intent that makes this service load a
	 * playlist. The Intent names this service explicitly and sets no limit on
	 * the age of the playlist file.
	 *
	 * @param context context to be passed to Intent's constructor
	 * @param filename name of the playlist file
	 * @return an Intent for the PlaylistManager
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent retval = new Intent("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.LOAD", null, context,
				Radio211398_PlaylistManager.class);

		retval.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
		retval.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return retval;
	}

	public Radio211398_PlaylistManager()
	{
		super("Radio211398_PlaylistManager");
	}


	/**
	 * Performs actual loading of a playlist, occurs off main thread from onHandleIntent
	 * after a LOAD intent is received
	 *
	 * @param filename filename of playlist to load
	 * @param maxAge maximum age of playlist file that may be loaded (0 for no limit)
	 *
	 * @return playlist loaded from file, or null if error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist retval = null;

		try
		{
			loader = new Playlist.PlaylistLoader();

			if (loader != null)
			{
				long start = System.currentTimeMillis();

				loader.load(this, filename);

				boolean cancelling = (loader.isCancelled() ||
						loader.isFailed());

				if (!cancelling)
				{
					long ageMs = start - loader.timestamp;

					if (maxAge > 0L && (ageMs < 0L || ageMs > maxAge))
						// Playlist to load is too old
						setStatus(PlaylistStatus.STALE);
					else  // Playlist may be loaded
					{
						retval = loader.readPlaylist(this);

						// Playlist file fresh and available
						setStatus(PlaylistStatus.FRESH);

						// After the playlist is loaded, let the AudioService know
						// about the change
						AudioService.notifyPlaylistLoaded(retval);
					}
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return retval;
	}

	/**
	 * Retrieves prefix for PlaylistManager's actions
	 * @return prefix used by PlaylistManager's actions
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.";
	}


	/**
	 * Sets current playlist to the supplied playlist (typically after it gets
	 * loaded and expanded.)
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to file; file's location and path specified by passed filename.
	 * Outcomes available for monitoring API.
	 *
	 * @param playlist playlist to save
	 * @param filename filename (with entire path) where playlist should get saved
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Flag that signals error saving playlist
		boolean error = (playlist == null || filename == null || "".equals(filename));

		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					// Broadcast the fact that the supplied playlist now exists to the
					// world
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					// Flag an error saving playlist
					error = true;
				}
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast an error saving playlist
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets current state of PlaylistManager
	 *
	 * @param stat new state of PlaylistManager
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;

		// Store status for monitoring API
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts playlist processing error
	 *
	 * @param filename filename of playlist being processed when error occurred
	 * (applies to loading and saving)
	 *
	 * @param playlistId ID of playlist that was being expanded when error occurred
	 * (applies to expanding)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include status available via monitoring API
		broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Checks if PlaylistManager in 'expanding playlist' state; called by monitoring API
	 *
	 * @param context context to be passed to getSharedPreferences() method
	 *
	 * @return true if PlaylistManager in 'expanding playlist' state
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves current playlist for monitoring API (null if current playlist unknown)
	 *
	 * @return current playlist for monitoring API (null if current playlist unknown)
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks if PlaylistManager in 'loading playlist' state; called by monitoring API
	 * (expanding counts as loading as well)
	 *
	 * @param context context to be passed to getSharedPreferences() method
	 *
	 * @return true if PlaylistManager in 'loading playlist' state
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus stat = getStatus(context);

		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if PlaylistManager in 'saving playlist' state; called by monitoring API
	 * (expanding counts as saving as well, since the expanded playlist gets saved)
	 *
	 * @param context context to be passed to getSharedPreferences() method
	 *
	 * @return true if PlaylistManager in 'saving playlist' state
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus stat = getStatus(context);

		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieves status from preferences
	 *
	 * @return status stored in preferences or UNKNOWN status (if pref not found)
	 */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().
				substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				retval = PlaylistStatus.valueOf(statName);
			}
		}

		return retval;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialize broadcastManager for sending local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				// Ask the loader to cancel its work
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Ask the expander to cancel its work
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Contains implementation of actual playlist processing (load, expand, save).
	 * Executes in the background thread.
	 * <p/>
	 * LOAD loads the playlist from the file named by the FILENAME extra.
	 * EXPAND adds the tracks listed in the resource arrays named by the
	 * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID
	 * extras to the current playlist, and saves the result to FILENAME if
	 * SAVE_AFTER_EXPANDING is set.
	 * SAVE saves the current playlist to the file named by the FILENAME extra.
	 *
	 * @param intent Intent describing operation to do
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Get name of playlist file to load
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");

				// Get max age of playlist, if available
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// Flag if the name of the playlist file is missing
				boolean errorSource = (filename == null || "".equals(filename));

				if (!errorSource)
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					if (!cancelled && ((loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();

								broadcast.setAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Store current playlist
								currentPlaylist = playlist;

								broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// Broadcast failure to load playlist
							final Intent broadcast = new Intent();

							broadcast.setAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Include status available via monitoring API
							broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.STATUS", status.name());

							broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast cancelling of playlist loading
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast an error loading playlist
					broadcastError(filename, null);
				}

			}

			/* Expand the current playlist with tracks taken from resource arrays
			 */

			else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist
				Playlist currPlaylist = currentPlaylist;

				if (currPlaylist != null)
				{
					// Get ID of current playlist
					String playlistId = currPlaylist.id;

					/* Get resource ids of the arrays holding the track data that will
					 * be added to the current playlist
					 */

					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILES_RES_ID", 0),
							titlesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TITLES_RES_ID", 0),
							descsResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							typesResId = intent.getIntExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev516441.app746246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// Check if should cancel before proceeding
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast cancelling of playlist expansion
						broadcastError(null, currPlaylist.id);
						return;
					}

					/* Build the expanded playlist from the current playlist and the
					 * tracks in the resource arrays
					 */

					else if (currPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descs = res.getStringArray(descsResId),
										types = res.getStringArray(typesResId);

								// Assign other parameters
								expander.description = currPlaylist.description;
								expander.artist = currPlaylist.artist;
								expander.artworkUrl = currPlaylist.artworkUrl;
								expander.album = currPlaylist.album;

								expandedPlaylist = expander.addTracks(
										files, titles, descs, types).build();
							}
						}
					}

					// Check whether expanding was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast cancelling of playlist expansion
						broadcastError(null, playlistId);
					}

					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the playlist to the AudioService
						AudioService.notifyPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							// Signal that expanded playlist is available
							final Intent broadcast = new Intent();

							broadcast.setAction("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
							// Save the expanded playlist if requested
							savePlaylist(expandedPlaylist, filename);
					}
					else  // Problems expanding playlist
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast an error expanding playlist
						broadcastError(null, playlistId);
					}
				}
				else  // No playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast an error expanding playlist
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Get name of playlist to save (can be of entire path)
				String filename = intent.getStringExtra("com.mivorio.dev516441.app746246.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/* CANCEL is handled here rather than in onHandleIntent() so that it takes
	 * effect while another intent is still being processed on the background
	 * thread.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app746246.Radio211398.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
					// Ask the loader to cancel its work
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					// Ask the expander to cancel its work
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
