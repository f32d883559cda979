/*
 * Handles playlist load, expand and save requests on the IntentService worker thread and reports
 * each outcome through local broadcasts. Most steps record their PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static getStatus helpers can read progress from
 * other components. A successful load or expand stores the playlist in the static currentPlaylist,
 * which ACTION_EXPAND and ACTION_SAVE then read, so a load (or setCurrentPlaylist) has to come
 * first. ACTION_CANCEL is intercepted in onStartCommand, ahead of the queue: it sets the cancelled
 * flag and marks any loader or expander as cancelled.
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

public class Radio242302_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast strings below all begin with this prefix, which getActionPrefix
	 * exposes; the EXTRA_ keys use a different prefix.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.";
	static final String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts go through LocalBroadcastManager, and each one carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras are resource IDs of string arrays that are read with getStringArray during
	 * expansion; an absent extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev666623.app848985.Radio242302.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so every instance and the static accessors share it; only successful loads,
	 * successful expansions and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it, so later loads and
	 * expands on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio242302_PlaylistManager() {
		super("Radio242302_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies a positive
	 * limit; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242302_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException. On cancel or
	 * failure no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// age is 90,000,000, which exceeds the limit, so the method returns STALE and
				// null.
				long age = now - loader.timestamp;
				// With a positive maximum age, copies older than it (or dated in the future) are stale.
				if ((maxAge > 0) && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted name, so the answer reflects the last setStatus of any instance; it is
	 * UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Invalid arguments give ERROR_SAVING plus an error broadcast without touching the loader.
	 * Otherwise the loader field is replaced by one that wraps the playlist, so a cancel during
	 * the save targets it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			// This return skips the ERROR_SAVING path below, which only an IOException reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the specific error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the two helpers above, this reads the persisted status rather than the instance field.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status ==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
            // While saving, the loader wraps a save, so it is left alone; a pending or running
            // load is marked CANCELLED.
            if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
                       // This only switches the loader's state to cancelled.
                       loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                    // LOADING is stored before the filename check, so isLoadingOrExpanding is
                    // already true while the file loads.
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Cached playlists expire after one day unless the intent says otherwise.
                    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                    if (filename != null && !"".equals(filename)) {
                            Playlist playlist = loadPlaylist(filename, maxAge);
                            // Cancellation is checked first, so a load that finished as a cancel
                            // arrived still reports CANCELLED_LOADING and leaves currentPlaylist
                            // untouched. An expander cancelled earlier on this instance has the
                            // same effect.
                            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                            } else if (playlist == null) {
                                    Intent notLoadedIntent = new Intent();
                                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(notLoadedIntent);
                            } else {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is set before the broadcast, so receivers
                                    // that call getCurrentPlaylist get the new playlist.
                                    currentPlaylist = playlist;
                                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(loadedIntent);
                            }
                            
                    } else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                            broadcastError(filename, null);
                    }
            } else if (ACTION_EXPAND.equals(action)) {
                    // Expansion starts from whatever currentPlaylist holds; with none, it reports
                    // ERROR_EXPANDING without a playlist ID.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist preparse = currentPlaylist;
                    if (preparse == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                            return;
                    }
                    String playlistID = preparse.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), and the later
                    // savePlaylist call then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // When a cancel came in before this intent, no expander is built and the
                    // playlist ID of the preparsed playlist is reported.
                    if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, preparse.id);
                            return;
                    } else if (preparse != null) {
                            Resources res = getResources();
                            if (res != null) {
                                    expander = new Playlist.PlaylistExpander(preparse.id, preparse.title);
                                    if (expander != null) {
                                            String[] files = res.getStringArray(filesResID);
                                            String[] titles = res.getStringArray(titlesResID);
                                            String[] descriptions = res.getStringArray(descriptionsResID);
                                            String[] trackTypes = res.getStringArray(trackTypesResID);
                                            // Metadata is copied from the preparsed playlist, so
                                            // the expanded one keeps its id, title, description,
                                            // author, image, link and folder.
                                            expander.description = preparse.description;
                                            expander.author = preparse.author;
                                            expander.imageUrl = preparse.imageUrl;
                                            expander.link = preparse.link;
                                            expander.storageName = preparse.folder;
                                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                            }
                    }
                    // A cancelled expansion is reported as such, whatever it produced.
                    if (expander == null || !expander.isCancelled()) {
                            if (playlist != null) {
                                       setStatus(PlaylistStatus.EXPANDED);
                                    // This receives the preparsed playlist, not the expanded
                                    // result.
                                    AudioService.onPlaylistExpanded(preparse);
                                    
                                    if (playlist != null) {
                                            Intent loadedIntent = new Intent();
                                            loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            currentPlaylist = playlist;
                                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                            broadcastManager.sendBroadcast(loadedIntent);
                                    }
                                    // The save runs after the EXPANDED broadcast, so the stored
                                    // status then moves on to SAVING and then SAVED or
                                    // ERROR_SAVING, with its own broadcast.
                                    if (save) {
                                            savePlaylist(playlist, filename);
                                    }
                            } else {
                                    // The expander produced nothing, which includes the case where
                                    // getResources returned null.
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);                         
                                    broadcastError(null, playlistID);
                            }
                    } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                    }
            } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // This saves whatever playlist is current; with none, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                    // This is handled in onStartCommand.
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Cancelling is handled here so that it takes effect before queued intents are processed.
            if (intent != null) {
                    // onStartCommand runs on delivery, whereas onHandleIntent waits behind queued
                    // intents, so a cancel here reaches a load or expansion that is already
                    // running.
                    if (ACTION_CANCEL.equals(intent.getAction())) 
                           {
                                  cancelled = true;
                                  if (loader != null) {
                                         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                  }
                                  if (expander != null) {
                                         expander.cancel();
                                  }
                              // stopSelf asks the system to stop the service, which leads to
                              // onDestroy cancelling any loader or expander that is still active.
                              stopSelf();
                        }
            }
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
