/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences under "STATUS", which the static getStatus, isLoading, isSaving
 * and isExpanding helpers read back from other components. Outcomes are announced through
 * LocalBroadcastManager. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main
 * thread, so it can reach a job that is already running.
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

public class Radio242303_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written by setStatus. It is volatile because the worker thread writes
	 * it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance. It holds the playlist that EXPAND and SAVE
	 * work on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader of the latest load or save in a field, so the main thread can mark it
	 * CANCELLED while the worker is inside load or save.
	 */
	private volatile Playlist.PlaylistLoader fileOperation;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL. Once set, it stays true for the rest of this service instance, and
	 * onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;

	public Radio242303_PlaylistManager() {
		super("Radio242303_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This branch runs before the intent is queued, because onHandleIntent would reach a
		// CANCEL only after the current job finishes. The intent is still passed on to super, and
		// onHandleIntent then ignores it.
		if (intent != null && "com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileOperation != null) {
				fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an Intent to load a playlist file.
	 *
	 * @param context  used to create the intent
	 * @param filename of the playlist to load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one-day default (86400000 ms) in onHandleIntent instead.
		final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.LOAD", null, context, Radio242303_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist file with the given name.
	 *
	 * @param filename            name of the playlist file
	 * @param maxNoLoadAgeMillis  if greater than 0, a file older than this is treated as stale and not loaded
	 * @return the loaded Playlist, or null if it is stale, missing or could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxNoLoadAgeMillis) {
		Playlist playlist = null;
		try {
			fileOperation = new Playlist.PlaylistLoader();
			if (fileOperation != null) {
				// The clock is read before load runs, so the time spent loading does not count
				// toward the file's age.
				final long nowMillis = System.currentTimeMillis();
				fileOperation.load(this, filename);
				// nothing to return if the loader was cancelled or is cancelling
				if (!fileOperation.isCancelled() && !fileOperation.isFailed()) {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before
					// nowMillis, ageMillis is 90000000. That exceeds the limit, so the result is
					// STALE and null is returned. A negative age, meaning a timestamp in the
					// future, is also treated as stale.
					final long ageMillis = nowMillis - fileOperation.timestamp;
					if (maxNoLoadAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxNoLoadAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileOperation.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// If the loader ends cancelled or failed without throwing, no status is written here,
			// so the LOADING status set by the caller remains and null is returned.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// Only setStatus writes this key, always with an enum name, so valueOf maps the stored
			// value back to a constant.
			value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getPrefix() {
		return "com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file.
	 *
	 * @param playlist to be saved
	 * @param filename of the file
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING and nothing is
		// written.
		boolean statusSet = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			statusSet = true;
			broadcastError(filename, null);
		}
		if (!statusSet) {
			setStatus(PlaylistStatus.SAVING);
			fileOperation = new Playlist.PlaylistLoader(playlist);
			if (fileOperation != null) {
				try {
					fileOperation.save(this, filename);
					// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
					// an IOException.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows the setStatus call.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String currentPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers call setStatus just before this method, so the STATUS extra carries the reason
		// for the error.
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, matching the saving that an expand can trigger.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcasting method uses this manager, and all of them run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is cancelled only when not SAVING, so a save in
		// progress can finish writing its file.
		if (this.status != PlaylistStatus.SAVING // don't break saving
				&& fileOperation != null
				&& (fileOperation.isPending() || fileOperation.isRunning())) {
			fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, as long as it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent != null) {
			String intentName = workIntent.getAction();
			if ("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.LOAD".equals(intentName)) {
				// LOADING is recorded before the filename is checked. A null or empty filename
				// ends the job as ERROR_LOADING with an error broadcast.
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
				final long maxNoLoadAgeMillis = workIntent.getLongExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				boolean statusSet = false;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					statusSet = true;
					broadcastError(filename, null);
				}
				if (!statusSet) {
					final Playlist playlist = this.loadPlaylist(filename, maxNoLoadAgeMillis);
					// Cancellation is checked after the load returns and takes priority over the
					// result. Any playlist that was loaded is dropped and CANCELLED_LOADING is
					// reported.
					if (cancelled || (fileOperation != null && fileOperation.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
							intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						// It stays LOADING if the loader failed without throwing.
						intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
					}
				}
			} else if ("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.EXPAND".equals(intentName)) {
				// EXPAND needs a current playlist. It reads four string-array resource ids from
				// the extras, each defaulting to 0, and feeds them to a PlaylistExpander seeded
				// with the parent's metadata.
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist parent = currentPlaylist;
				String basePlaylistId = null;
				if (parent != null) {
					basePlaylistId = parent.id;
					final int filesResId = workIntent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = workIntent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME"); //only needed if needToSave is true
					// Saving after an expand needs the SAVE_AFTER_EXPANDING flag and a filename
					// that is not empty. A null filename passes this check, but savePlaylist then
					// reports ERROR_SAVING.
					final boolean needToSave = !"".equals(filename) && workIntent.getBooleanExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					boolean statusSet = false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						statusSet = true;
						broadcastError((String) null, parent.id);
					}
					if (!statusSet) {
						if (parent != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in a field so that CANCEL or onDestroy
								// can cancel it while addTracks and build are running.
								expander = new Playlist.PlaylistExpander(parent.id, parent.title);
								if (expander != null) {
									final String[] androidFiles = resources.getStringArray(filesResId);
									final String[] androidTitles = resources.getStringArray(titlesResId);
									final String[] androidDescriptions = resources.getStringArray(descriptionsResId);
									final String[] androidTrackTypes = resources.getStringArray(trackTypesResId);
									expander.description = parent.description;
									expander.author = parent.author;
									expander.imageUrl = parent.imageUrl;
									expander.link = parent.link;
									expander.storageName = parent.folder;
									playlist = expander.addTracks(androidFiles, androidTitles, androidDescriptions, androidTrackTypes).build();
								}
							}
						}
					}
					// The outcomes are checked in order: an earlier cancel already reported, then
					// the expander being cancelled, then a built playlist, and otherwise
					// ERROR_EXPANDING.
					if (statusSet) {
						// the cancellation was already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the parent playlist, not the expanded one.
						AudioService.onPlaylistExpanded(parent);
						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// is sent. The optional save below then writes that new playlist.
							currentPlaylist = playlist;
							intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						if (needToSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, basePlaylistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.SAVE".equals(intentName)) {
				// SAVE writes whatever currentPlaylist holds. If there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = workIntent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev666623.app848985.Radio242303.PlaylistManager.action.CANCEL".equals(intentName)) {
				//ignored, the cancel flag is already set in onStartCommand
			}
		}
	}
}
