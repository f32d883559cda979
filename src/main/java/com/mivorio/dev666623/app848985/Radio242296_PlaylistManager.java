/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request writes a PlaylistStatus to a
 * volatile field and to private shared preferences, so static helpers such as getStatus can read
 * progress without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is acted on in
 * onStartCommand, on the main thread, by setting flags the worker checks.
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

public class Radio242296_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return "com.mivorio.dev666623.app848985.Radio242296.PlaylistManager."; }
	private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app848985.Radio242296.PlaylistManager";

	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID  		= "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS_NAME   = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Default maximum file age when a LOAD intent carries no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Set only by a CANCEL intent and never reset, so it affects every later request handled by
	 * this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * holds the loader of the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio242296_PlaylistManager() {
		super("Radio242296_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the created playlist and sets FRESH, or returns null having set STALE, NOT_FOUND or
	 * ERROR_LOADING; when the loader reports cancelled or failed it returns null without changing
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileHandler != null) {
			try {
				// Taken before the load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (fileHandler.isCancelled()) {
					return playlist;
				}
				if (fileHandler.isFailed()) {
					return playlist;
				}
				// Example: with now at 100,000 and a file timestamp of 40,000, age is 60,000 ms,
				// well under the default one-day limit, so the file is fresh.
				long fileAge = now - fileHandler.timestamp;
				// too old, or dated in the future
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileHandler.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus; UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					pref.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * null or empty filename, or an IOException while writing sets ERROR_SAVING and broadcasts an
	 * error instead.
	 */
	private void savePlaylist(Playlist inputPlaylist, String filename) {

		if (inputPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the fileHandler field, so onDestroy sees this loader but leaves it alone
			// while the status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(inputPlaylist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Writes the field first, then persists the name with commit, which writes synchronously, so a
	 * later getStatus call reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
				editor.putString("STATUS", newStatus.name()); 
		        editor.commit(); 
		    }
	    }
	}
	
	/**
	 * Carries the current status name, so callers set the status first for the broadcast to report
	 * the right cause; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS_NAME, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, so they report the value last written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING) {
			isLoadingOrExpanding = true;
		}
		else if (status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING) {
			isSavingOrExpanding = true;
		}
		else if (status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is marked cancelled, and a
		// pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; 0 or a negative value disables the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a CANCEL can arrive while loadPlaylist runs;
					// cancellation wins, and a playlist produced anyway is not stored.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent intentSent = new Intent();
							intentSent.setAction(ACTION_PLAYLIST_LOADED);
							intentSent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentSent.putExtra(EXTRA_FILENAME, filename);
							intentSent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentSent);
						}
					}
					else {
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell the causes apart.
						Intent intentSent = new Intent();
						intentSent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentSent.addCategory(Intent.CATEGORY_DEFAULT);
						intentSent.putExtra(EXTRA_STATUS_NAME, status.name());
						intentSent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentSent);
					}
				}
				else {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist stored by an earlier LOAD or setCurrentPlaylist; with none
				// stored the request ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String filename;
					
					boolean saveAfterExpanding = false;
					Playlist expandedTracks = null;
					// Each id defaults to 0 when missing; getStringArray throws
					// Resources.NotFoundException for an id naming no string array, so callers
					// pass all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces saving off; a missing filename still reads the
					// flag, and savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
	
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.storageName = playlist.folder;
								// The expander copies the stored playlist's metadata and builds a
								// new playlist from the four arrays.
								expandedTracks = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives during addTracks or build is caught here, before the
					// result is stored or broadcast.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedTracks != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedTracks != null) {
							Intent intentSent = new Intent();
							intentSent.setAction(ACTION_PLAYLIST_EXPANDED);
							intentSent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedTracks;
							intentSent.putExtra(EXTRA_PLAYLIST_ID, expandedTracks.id);
							broadcaster.sendBroadcast(intentSent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedTracks, filename);
						}
					}
					else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// takes effect while the worker is still busy; the queued CANCEL intent then does
			// nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
