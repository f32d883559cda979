/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast carrying the file name, playlist id or
 * status name. Each step goes through setStatus, which mirrors the status into shared preferences
 * so other components can poll it with the static getStatus helpers. The static currentPlaylist
 * passes work between steps: a load or setCurrentPlaylist fills it, an expand reads and replaces
 * it, and a save writes it out. ACTION_CANCEL is acted on in onStartCommand, outside the worker
 * queue, so it can stop work already running.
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

public class Radio242293_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_FAILED = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getStatus and setStatus both use this file and key, so changing either leaves earlier stored
	 * values unread.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service in the process and read elsewhere
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so once set, every later LOAD or EXPAND
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcast;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so they report whatever was set just before.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio242293_PlaylistManager() {
		super("Radio242293_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * 
	 * @see IntentService
	 */
	static Intent loadIntent(Context context, String playlistFile) {
		// A max age of 0 turns off the staleness check in loadPlaylistFile, unlike the 24-hour
		// default used when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242293_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is missing, unreadable, too old, failed or
	 * cancelled. Only FRESH, STALE, NOT_FOUND and ERROR_LOADING are set here; a loader that fails
	 * or is cancelled without an exception returns null and leaves the status as the caller set
	 * it.
	 */
	private Playlist loadPlaylistFile(String playlistFile, long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus;
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				if (!loader.isFailed() && !loader.isCancelled()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less skips the check. With the 24-hour default, a file
					// stamped 25 hours ago gives age 90,000,000 > 86,400,000 and is STALE; a
					// timestamp in the future gives a negative age and is also treated as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// Playlist file found but too old.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// publishes it as currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException has to be caught before its superclass IOException,
				// otherwise its handler would be unreachable and the code would not compile; a
				// missing file thus maps to NOT_FOUND instead of ERROR_LOADING.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status stored by setStatus from any context in the process, giving UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PREF_STATUS))) {
			String status_str = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(status_str);
		}
		return status;
	}

	/**
	 * The ACTION_ and BROADCAST_ constants start with this prefix; the EXTRA_ constants do not, as
	 * they lack the Radio242293 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty name, or
	 * an IOException ends instead in ERROR_SAVING and a FAILED broadcast. The status stays SAVING
	 * meanwhile, which keeps onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so the cancel paths in onStartCommand and onDestroy act on this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcast.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first; the file name and id
	 * are added only when non-null.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_FAILED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status, so they work without a running service instance; a
	 * status stored by an instance that stopped mid-task stays readable.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Has to run before any intent is handled, since every broadcast goes through
		// localBroadcast.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a running or pending loader
		// is marked CANCELLED, and any running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; each action sets its in-progress status before doing work, so the
	 * static query helpers can see it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86,400,000 ms (24 hours) when the extra is absent; loadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}

				Playlist playlist = loadPlaylistFile(playlistFile, maxAge);
				// Cancellation wins over a result: any cancel flag set from onStartCommand during
				// the load gives CANCELLED_LOADING, even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set only on success, making it the source for a
						// following EXPAND or SAVE.
						currentPlaylist = playlist;
						response.putExtra(EXTRA_FILENAME, playlistFile);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(response);
					}
				} else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that failed
					// without an exception, in which case the status sent is still LOADING.
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, playlistFile);
					localBroadcast.sendBroadcast(response);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND depends on an earlier successful LOAD or setCurrentPlaylist; with no
				// current playlist it fails at once.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Each resource id defaults to 0, which is not a valid resource id, so
				// getStringArray below would throw; senders need to supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing file name still enables saving when the
				// flag is set; savePlaylist then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(playlistFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
					return;

				} else if (source == null) {
					playlist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						playlist = null;
					} else {
						// The expander is given the source's id, title and metadata before the
						// tracks from the four string arrays are added and built.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander == null) {
							playlist = null;
						} else {
							String[] fileStrings = res.getStringArray(filesResId);
							String[] titleStrings = res.getStringArray(titlesResId);
							String[] descriptionStrings = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.author = source.author;
							expander.link = source.link;
							expander.storageName = source.folder;
							playlist = expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypes).build();
						}
					}
				}

				// An expander cancelled during the build gives CANCELLED_EXPANDING, even if build
				// returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one, before
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(source);

					if (playlist != null) {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(response);
					}

					// Saving runs within the same intent, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// Now save the expanded playlist.
						savePlaylist(playlist, playlistFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or file
				// name ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
	 * of the task already running on the worker thread; the CANCEL intent is still passed to
	 * super, which queues it, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
