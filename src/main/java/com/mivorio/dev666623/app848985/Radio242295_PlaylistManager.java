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
 * An {@link IntentService} that manages loading, expanding and saving a playlist.<br>
 * <ul>
 *     <li>When loading, it checks whether the playlist is out of date, or does not exist, and
 *         signal this via the playlist status
 *     <li>When expanding, it can optionally save the expanded playlist
 *     <li>When cancelled, it can stop loading or expanding a playlist
 * </ul>
 */
public class Radio242295_PlaylistManager extends IntentService {
	// ------------------------------------------------------------------------------------
	// Static class data
	// ------------------------------------------------------------------------------------

	// The currently active playlist
    private static Playlist currentPlaylist = null;

	// ------------------------------------------------------------------------------------
	// Instance data
	// ------------------------------------------------------------------------------------

	// The status of the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Whether cancellation has been requested
	private volatile boolean cancelled;

	// The broadcaster for sending messages
	private LocalBroadcastManager broadcaster;

	// Handles loading/saving a playlist
	private volatile Playlist.PlaylistLoader loader;

	// Handles expanding a playlist
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Radio242295_PlaylistManager() {
		super("Radio242295_PlaylistManager");
	}

    /**
     * Creates an Intent that will load a playlist of the given name.
     *
     * @param context The context of the service
     * @param filename The name of the file containing the playlist
     * @return The created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string equals getActionPrefix() + "action.LOAD", which is what onHandleIntent
        // compares against. The extra keys use a different prefix without "Radio242295".
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.action.LOAD", null, context, Radio242295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started
        // through this intent never reports STALE. The 24-hour default in onHandleIntent applies
        // only when this extra is absent.
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

	/**
	 * Loads the playlist with the given file name. If the playlist does not exist,
     * or is too old, this will not be reported as an error.
	 *
	 * @param filename The name of the file containing the playlist
     * @param maxAgeMillisecs the maximum age of the playlist in milliseconds
	 * @return The playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long startTimeMillisecs;
        Playlist retval = null;
        // The loader is kept in a field so that onStartCommand and onDestroy on the main thread
        // can mark it CANCELLED while it runs.
        this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
                // The start time is taken before the load, so time spent reading the file is not
                // counted toward the playlist's age.
                startTimeMillisecs = System.currentTimeMillis();

                // Load the file contents
				this.loader.load(this, filename);

				// If the load was cancelled or given up, null is returned and the status is left
				// as the caller set it, normally LOADING.
				if (this.loader.isCancelled()) {
					// Do nothing if cancelled
				} else if (this.loader.isFailed()) {
					// Do nothing if the PlaylistLoader gave up
				} else {
					// Example: a maximum age of 86,400,000 ms and a file timestamp 90,000,000 ms
					// before the start time gives STALE. A negative age, meaning a timestamp later
					// than the start, is also treated as STALE.
					long ageMillisecs = startTimeMillisecs - this.loader.timestamp;
					if (maxAgeMillisecs > 0) {
						if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
							// File too old
							retval = null;
							setStatus(PlaylistStatus.STALE);
							return retval;
						}
					}

                    // Convert the file contents to a playlist
					retval = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

                    // Let the audio service know about the loaded playlist
                    AudioService.onPlaylistLoaded(retval);
				}
			} catch (FileNotFoundException fnfEx) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * Gets the status of the currently loaded playlist
	 *
	 * @param context the context to use
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Default
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        // Get the status from the application's shared preferences
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager", 0);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The value is stored with name(). Renaming a PlaylistStatus constant makes
                // valueOf throw IllegalArgumentException for a value written under the old name.
                retval = PlaylistStatus.valueOf(statusStr);
            }
        }
		return retval;
	}

	/**
	 * Gets a unique prefix for all actions and broadcasts
	 * in this app.
	 */
	public static String getActionPrefix() {
		// The trailing dot is needed, because action and broadcast names are appended directly to
		// this prefix.
		return "com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.";
	}

	/**
	 * Sets the current playlist to the given playlist
	 *
	 * @param playlist The playlist with which to set
     *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

	/**
	 * Tells whether the playlist is being expanded
	 *
     * @param context the context to use
	 * @return true if the playlist is being expanded, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist is being loaded or expanded
	 *
     * @param context the context to use
	 * @return true if the playlist is being loaded or expanded, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether the playlist is being saved or expanded
	 *
	 * @param context the context to use
	 * @return true if the playlist is being saved or expanded, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Overridden to create the LocalBroadcastManager
	 */
	@Override public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// The loader field also drives saving (see savePlaylist), so a save in progress is not
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// Cancel the loader
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// Cancel the expander
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the requested action in a worker thread.
	 *
	 * @param intent the Intent being processed
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			if ((Radio242295_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
				// 24 * 3600 * 1000 = 86,400,000 ms, which is one day. The long literal keeps the
				// product in long arithmetic.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns. The cancelled flag
					// is never reset, so every later load in this instance reports
					// CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio242295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting, so receivers calling
								// getCurrentPlaylist see the newly loaded one.
								Radio242295_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio242295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader gave up.
							broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((Radio242295_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio242295_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids default to 0 when absent. Callers are expected to
					// supply all of them for getStringArray.
					int filesId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descsId);
								String[] trackDesignations = resources.getStringArray(typesId);
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                this.expander.link = playlist.link;
                                this.expander.storageName = playlist.folder;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackDesignations).build();
							}
						}
					}
					// The expander may still be null here if getResources returned null. In that
					// case expandedPlaylist is null and ERROR_EXPANDING is reported.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Let the audio service know about the expanded playlist
                            AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio242295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced by the expanded one before
								// broadcasting, so later EXPAND or SAVE requests use it.
								Radio242295_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so the status then
								// moves on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Radio242295_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio242295_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ((Radio242295_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do here, cancelling is handled in the onStartCommand method
			}
		}
	}

	/**
	 * Overridden to handle control actions. If a cancel action is received, this method:
	 * <ul>
	 *     <li>Cancels any loading of the playlist</li>
	 *     <li>Cancels any expansion of the playlist</li>
	 *     <li>Stops the service</li>
	 * </ul>
	 * This is different from the other actions in a few ways that it:
	 * <ul>
	 *     <li>Needs to be handled in the main thread</li>
	 *     <li>Does not generate any broadcast upon completion</li>
	 * </ul>
	 *
	 * @param intent the Intent that contains the command (if any)
	 * @param flags Additional data about the request
	 * @param startId A unique identifier for this start request
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action first, in the main thread
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because IntentService runs onHandleIntent
			// one intent at a time. A queued cancel would only be seen after the running load or
			// expansion finished. The intent is still passed on to super and reaches
			// onHandleIntent, where it does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		// Let the superclass handle events
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the given playlist with the given file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader used for loading; onDestroy skips cancelling it while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
                this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// This is reached both for invalid arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the currently loaded playlist
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so getStatus called right
		// after this sees the new value.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message
	 *
	 * @param filename the file name
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio242295_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure occurred; filename and playlist ID are added
		// only when known.
		broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
