package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio242290_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.mivorio.dev666623.app848985.";
	/**
	 * This name is also the shared preferences file name and the prefix of every action and
	 * broadcast string, so changing it changes all of them.
	 */
	private static final String PLAYLIST_MANAGER_NAME = PACKAGE_PREFIX + "Radio242290.PlaylistManager";
	// extras use the prefix without the "Radio242290." part
	private static final String PLAYLIST_MANAGER_PACKAGE_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";

	/**
	 * Actions and broadcasts use the full prefix, e.g.
	 * "com.mivorio.dev666623.app848985.Radio242290.PlaylistManager.action.LOAD".
	 */
	static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extras use the shorter prefix, e.g.
	 * "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", so they do not match the
	 * action strings.
	 */
	static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PACKAGE_PREFIX + "extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_PREFERENCE_FILE_KEY = PLAYLIST_MANAGER_NAME;
	static final String STATUS_KEY = "STATUS";

	/**
	 * The playlist that we are currently managing, may be null if we are in the
	 * process of loading or haven't loaded one yet
	 */
	private static Playlist currentPlaylist;
	/**
	 * Status of current playlist operation. We also store this in the shared
	 * prefs file, but we might as well store it here too, since we can.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread from onStartCommand and onDestroy,
	 * so it must stay volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * true if cancellation requested
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio242290_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio242290_PlaylistManager");
	}

	/**
	 * Creates an Intent that tells the PlaylistManager to load the specified
	 * playlist file.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// The explicit component means only this service gets the intent, whatever the action
		// string.
		Intent loadIntent = new Intent(Radio242290_PlaylistManager.ACTION_LOAD, null, context, Radio242290_PlaylistManager.class);
		loadIntent.putExtra(Radio242290_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// a maximum age of 0 means the loaded playlist is never too old
		loadIntent.putExtra(Radio242290_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	/**
	 * Load the playlist from disk
	 * 
	 * @param playlistFilename
	 *          The file to load from
	 * @param maxAgeMilliSecs
	 *          The maximum age of the stored playlist, 0 or less for no limit
	 * @return null if the load failed
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, playlistFilename);

				// On a cancelled or failed load no status is set here, so it stays LOADING and
				// null is returned; the caller checks for cancellation.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// A stored timestamp in the future gives a negative age, which counts as stale
					// unless there is no limit. Example: a limit of 86,400,000 ms and a playlist
					// saved two hours ago gives an age of 7,200,000, so it is FRESH.
					long age = now - playlistStore.timestamp;

					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						playlist = playlistStore.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before the caller sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// didn't load since it's too old
						setStatus(PlaylistStatus.STALE);
					}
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
		}

		return playlist;
	}

	/**
	 * @param 	ctxt		The context to get the status from
	 *
	 * @return	The current status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status lives in preferences so the static getters can read it from any context without a
		// service instance.
		SharedPreferences prefs = ctxt.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			// A stored name that matches no PlaylistStatus constant makes valueOf throw, so
			// renaming constants affects statuses already on disk.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix()
	{
		return PLAYLIST_MANAGER_NAME + ".";
	}

	/**
	 * Set current playlist.
	 * @param playlist
	 *          The playlist that was loaded/played/expanded
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// ACTION_EXPAND and ACTION_SAVE both work on whatever playlist is stored here.
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to disk under the given filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean saved = false;

		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && playlistFilename != null && !("".equals(playlistFilename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null)
			{
				return; // couldn't save...
			}

			try
			{
				// save the playlist
				playlistStore.save(this, playlistFilename);

				// SAVED is committed before the broadcast, so receivers that call getStatus see
				// it.
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				// broadcast that we saved
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// An IOException also reaches this point, because saved is still false.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Sets status in memory and in file
	 * 
	 * @param stat
	 *          New status
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edits = prefs.edit();

			if (edits != null)
			{
				edits.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows.
				edits.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status, so callers must call setStatus before
		// broadcastError.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Gets the current playlist reference
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Check if we are expanding the current playlist
	 */
	static boolean isExpanding(ContextWrapper ctxt)
	{
		return getStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check if we are currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel any playlist stuff before we die, but only if not saving
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the
	 * intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String playlistFilename;
		String playlistId;
		long maxAgeMilliSecs;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms. createLoadIntent passes 0, which means no limit.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist;

				playlist = null;

				// An empty or missing filename fails at once, before the cancellation check.
				if (playlistFilename != null && !("".equals(playlistFilename)))
				{
					playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Cancellation wins even if a playlist was loaded; currentPlaylist is then left
				// unchanged.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist == null) // file not found/error, cache is old,
																			// no file, ...
				{
					// nothing loaded, so broadcast that
					{
						Intent localIntent = new Intent();

						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell the reasons apart by this status: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed load.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					if (playlist != null)
					{
						{
							Intent localIntent = new Intent();

							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist; // don't forget to set static member, as well as
																					// notify others of this change...
							localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(localIntent);
						}
					}
				} // if current playlist loaded from file
			} // if ACTION_LOAD
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing here - caught in onStartCommand
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist;
				Playlist originalPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;

				expandedPlaylist = null;
				// Expanding needs a playlist loaded or set beforehand; otherwise this is
				// ERROR_EXPANDING.
				originalPlaylist = currentPlaylist; // The playlist to work with

				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = originalPlaylist.id;
				// All four resource IDs must be supplied. The default 0 is never a valid resource
				// ID, and getStringArray throws Resources.NotFoundException for it.
				filesResId = intent.getIntExtra(Radio242290_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(Radio242290_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(Radio242290_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistFilename = intent.getStringExtra(Radio242290_PlaylistManager.EXTRA_FILENAME);
				// Only an empty filename turns saving off. A null filename with the flag set
				// reaches savePlaylist and ends in ERROR_SAVING.
				saveAfterExpanding = (("".equals(playlistFilename)) ? false : intent.getBooleanExtra(Radio242290_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
						false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (originalPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							// Give expander the original playlist's settings
							// to play with when expanding
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.link = originalPlaylist.link;
							expander.storageName = originalPlaylist.folder;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation requested during expand takes precedence over a result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(originalPlaylist);

					if (expandedPlaylist != null)
					{
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist; // don't forget to set static member!
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(localIntent);
						}
					}

					// Without saving, the status stays EXPANDED.
					if (!saveAfterExpanding)
					{
						// nothing more to do here...
						return;
					}

					// the expanded playlist is saved, not the original one
					savePlaylist(expandedPlaylist, playlistFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // if ACTION_EXPAND
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist;

				// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
				playlist = currentPlaylist; // the playlist to work with
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, playlistFilename);
			} // if ACTION_SAVE
		} // if (intent!=null)
	} // onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is handled here on the main thread because onHandleIntent runs intents one at
			// a time. A cancel queued behind a running load would only run after it finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf ends this instance, so a later start gets a new instance with cancelled
				// false again.
				stopSelf();
			}
		}

		// The CANCEL intent still reaches the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
