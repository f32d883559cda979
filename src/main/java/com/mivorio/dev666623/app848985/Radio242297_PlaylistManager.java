/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, so other components can poll it through readStatus. The loaded
 * or expanded playlist is kept in a static field, and expansion uses that field as its source, so
 * a load must succeed before an expand can. Cancel intents are caught in onStartCommand on the
 * main thread; onHandleIntent checks the resulting flags after each long step.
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

public class Radio242297_PlaylistManager extends IntentService {

	public Radio242297_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Radio242297_PlaylistManager");
	}

	/*
	* Action to load a playlist from a file
	* Extras
	* 	EXTRA_FILENAME		the name of the file to load
	* 	EXTRA_MAX_AGE_MILLISECS	the maximum age of the file in milliseconds
	* 	        *** Use ZERO for no limit ***
	*/
	private final static String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.LOAD";
	
	/*
	 * Action to expand a playlist
	 * Extras
	 * 	EXTRA_FILES_RES_ID this resource must reference a String-Array containing the source files of the tracks
	 *  EXTRA_TITLES_RES_ID this resource must reference a String-Array containing the titles of the tracks
	 *  EXTRA_DESCRIPTIONS_RES_ID this resource must reference a String-Array containing the descriptions of the tracks
	 *  EXTRA_TRACK_TYPES_RES_ID this resource must reference a String-Array containing the track-types
	 *  EXTRA_FILENAME if this and EXTRA_SAVE_AFTER_EXPANDING are specified then the expanded playlist will also be saved to this file
	 */
	private final static String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.EXPAND";

	/**
	 * action to save playlist "current"
	 * Extras
	 * 	EXTRA_FILENAME the name of the file to be written to
	 */
	private final static String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.SAVE";

	/**
	 * action to cancel any load or expand operations that are in progress
	 */
	private final static String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.CANCEL";

	/**
	 * These actions go out only through LocalBroadcastManager, so receivers must register with it
	 * and not with a plain Context.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name and is set on the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/* preference keys */
	private static final String PREFS_NAME = EXTRA_PREFIX + "Radio242297.PlaylistManager";
	/**
	 * The status is stored as the enum's name string, and readStatus turns it back into a constant
	 * with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/* default maximum age for loaded playlists */
	private static final long DEFAULT_MAX_AGE = 1L * 24L * 60L * 60L * 1000L;	// 1 Day

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * get the current status of the PlaylistManager
	 * @param context
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored string is not a constant name; setStatus only ever
				// writes status.name().
				status = PlaylistStatus.valueOf(stat);
			}
		}
		return status;
	}

	/**
	 * check to see if an expansion is in progress
	 * @param context
	 * @return true if an expansion is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty. It is written on the worker thread and read by the expand branch and by callers.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. Load intents without this extra fall
	 * back to DEFAULT_MAX_AGE.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the save operation, so it is left alone and only loads are
		// cancelled. A running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra this is 86,400,000 ms (one day).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the null test, so a cancelled load reports an ERROR broadcast
					// with CANCELLED_LOADING even if a playlist came back.
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING if the loader reported failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion reads the current playlist as its source. If it is null,
				// ERROR_EXPANDING is broadcast with no filename and no id.
				Playlist src = getCurrentPlaylist();
				if (src != null) {
					String playlistId = src.id;
					// Each id defaults to 0, which is not a valid resource, so getStringArray
					// would throw. Callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set and a filename that is not "". A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename))
													&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					}
					else if (src != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is built with the source's id and title, and the next
							// lines copy the source's metadata, so the expanded playlist keeps the
							// same identity.
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = src.description;
								expander.imageUrl = src.imageUrl;
								expander.author = src.author;
								expander.link = src.link;
								expander.storageName = src.folder;
								// A single blocking build. expander.cancel, called from
								// onStartCommand or onDestroy, can interrupt it, and that is
								// checked right after.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist before the current playlist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(src);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. A null playlist or an empty filename leads
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy. The intent still reaches onHandleIntent
			// later, where its branch does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets this flag, so any load or expand handled later by
				// the same instance is reported as cancelled.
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

	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcastError reads the new status. commit writes
		// synchronously, so readStatus elsewhere sees the change at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; the filename and playlist id are added only when they
		// are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				// Cancelled and failed loads return null without changing the status, so the
				// status stays LOADING.
				if (loader.isFailed()) {
					return null;
				}
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age is over the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE. A maxAge of 0 or less skips this check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException filex) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached when a precondition fails or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
