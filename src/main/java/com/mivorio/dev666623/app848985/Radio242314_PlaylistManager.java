/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a stored playlist
 * file and keeps it when it passes an age check. An expand intent builds a new playlist from the
 * current one plus four string-array resources, and a save intent writes the current playlist to a
 * file. Each outcome is written as a status name to shared preferences, where readStatus and the
 * static is* queries read it, and is announced through local broadcasts. All three actions share
 * the static current playlist, and cancel intents are acted on in onStartCommand.
 */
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

public class Radio242314_PlaylistManager extends IntentService {

	/**
	 * Every extra key below is this prefix plus a suffix, so senders and receivers of these
	 * intents must use the same full string.
	 */
	private static final String KEY_EXTRA_PREFIX =
		"com.mivorio.dev666623.app848985.PlaylistManager.extra.";

	private static final String KEY_STATUS = KEY_EXTRA_PREFIX + "STATUS";

	private static final String KEY_FILENAME = KEY_EXTRA_PREFIX + "FILENAME";
	private static final String KEY_MAX_AGE = KEY_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_FILES_RES_ID = KEY_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = KEY_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = KEY_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = KEY_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPAND = KEY_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Sent with the loaded, expanded and error broadcasts so receivers can tell which playlist the
	 * event concerns.
	 */
	private static final String KEY_PLAYLIST_ID = KEY_EXTRA_PREFIX + "PLAYLIST_ID";

	//	Key of the stored status in the shared preferences.
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Also used, without its trailing dot, as the shared preferences file name in setStatus and
	 * readStatus, and exposed by getActionPrefix for building broadcast action names.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it lives beyond one service instance; load and expand replace it, expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast
	 * report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio242314_PlaylistManager()
	{
		super("Radio242314_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
	 * onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio242314_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, fileName);
		intent.putExtra(KEY_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age check
	 * passes; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status left at LOADING when the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The age is measured from before the load starts: with maxAge 86400000 and a file
				// stamped 90000000 ms earlier, age exceeds maxAge and the status becomes STALE; a
				// future timestamp gives a negative age, also STALE unless maxAge is 0 or less.
				final long now = System.currentTimeMillis();
				this.loader.load(this, fileName);

				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					final long age = (now - this.loader.timestamp);

					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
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
	 * Lets other components query the service state from the persisted value; gives UNKNOWN when
	 * nothing is stored, and a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			ctxw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);

		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
	 * broadcast. Success broadcasts PLAYLIST_SAVED and returns early, so the error tail runs only
	 * on bad input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved; onDestroy leaves it alone while
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(KEY_FILENAME, fileName);

				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so after this returns readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);

		SharedPreferences.Editor editor = null;

		if ((prefs != null) && ((editor = prefs.edit()) != null))
		{
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}

	/**
	 * Reports the status field, so callers must call setStatus before this; the file name and id
	 * extras are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_STATUS, status.name());

		if (fileName != null)
		{
			intent.putExtra(KEY_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctxw)
	{
		return readStatus(ctxw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING or EXPANDING counts as busy, whereas SAVING does not.
	 */
	static boolean isBusy(final ContextWrapper ctxw)
	{
		final PlaylistStatus status = readStatus(ctxw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxw)
	{
		final PlaylistStatus status = readStatus(ctxw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any start command is delivered, so the broadcast manager is set
		// before any method sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//	Stop the loader unless a save is in progress, and stop any
		//	running or pending expansion.

		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
			&& (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored before the file name is checked, so isBusy reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(KEY_FILENAME);
				//	Default maximum age is one day.
				final long maxAge = intent.getLongExtra(KEY_MAX_AGE, 86400000L);

				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(fileName, maxAge);

				//	Report a cancellation if we were cancelled while loading.

				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
					|| ((this.expander != null) && this.expander.isCancelled()))
				{
					// This also fires for a cancelled expander left over from an earlier expand
					// intent on this instance, and it overwrites any status loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				//	Publish the loaded playlist and tell listeners about it.

				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						response.putExtra(KEY_FILENAME, fileName);
						response.putExtra(KEY_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(response);
					}
					return;
				}

				//	Nothing was loaded: tell listeners, along with the current status.

				final Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the loader failed without throwing.
				response.putExtra(KEY_STATUS, status.name());
				response.putExtra(KEY_FILENAME, fileName);

				broadcastManager.sendBroadcast(response);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				//	Expand the current playlist with the track arrays named in the intent.

				final Playlist playlist = currentPlaylist;

				// Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// A missing resource extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int XfilesId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				final int XtitlesId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				final int XdescsId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				final int XtypesId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(KEY_FILENAME);
				boolean saveAfterExpand = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPAND, false);

				// Example: with the flag true, an empty file name turns the save off, while a null
				// name keeps it on and savePlaylist then reports ERROR_SAVING.
				if ("".equals(fileName))
				{
					saveAfterExpand = false;
				}

				Playlist expanded = null;

				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = this.getResources();

					if (res != null)
					{
						// The metadata copied onto the expander carries over into the built
						// playlist; the four arrays are handed to addTracks in a fixed order.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (this.expander != null)
						{
							final String[] fileNames = res.getStringArray(XfilesId);
							final String[] titles = res.getStringArray(XtitlesId);
							final String[] descriptions = res.getStringArray(XdescsId);
							final String[] trackTypes = res.getStringArray(XtypesId);

							this.expander.description = playlist.description;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.author = playlist.author;
							this.expander.link = playlist.link;
							this.expander.storageName = playlist.folder;
							expanded = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				//	Did we get cancelled while we were doing all that?

				if ((this.expander != null) && this.expander.isCancelled())
				{
					// Checked after the build because onStartCommand can cancel the expander from
					// the main thread while it runs.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist switches to the expanded one just below.
					AudioService.onPlaylistExpanded(playlist);

					if (expanded != null)
					{
						final Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers see the expanded playlist.
						currentPlaylist = expanded;
						response.putExtra(KEY_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(response);
					}

					if (saveAfterExpand)
					{
						// savePlaylist moves the stored status on to SAVED or ERROR_SAVING, so
						// after a saved expansion the persisted status is no longer EXPANDED.
						savePlaylist(expanded, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread for every start, before the intent reaches the worker queue, so a
	 * cancel can reach a load or expansion already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf without a start id stops the service even when other intents are still
			// queued.
			this.stopSelf();
		}
		// The cancel intent is still queued here, so its branch in onHandleIntent has to stay a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
