/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and may reject it by age. An expand builds a new playlist from the static current playlist plus
 * string-array resources, and can then save it. A save writes the current playlist. Load, expand
 * and save each record a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through the static read and is methods.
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

public class Radio242306_PlaylistManager extends IntentService {

	public static String getPackagePrefix() {
		return "com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev666623.app848985.Radio242306.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These four fields are written on the worker thread but read or changed from onStartCommand
	 * and onDestroy on the main thread, hence volatile. Once set, cancelled stays true for the
	 * rest of this service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives one service run and is shared with the package. Expand and save read
	 * it, and the loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so the file is accepted
	 * however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242306_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio242306_PlaylistManager() {
		super("Radio242306_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone so the file write can finish. A load in
		// progress is marked cancelled, and a running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// 86,400,000 ms is one day; it applies only when the intent carries no max-age
				// extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist came back, so a late cancel still
					// produces an error broadcast with CANCELLED_LOADING rather than a loaded one.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null){
						Intent broadCast = new Intent();
						broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadCast.addCategory(Intent.CATEGORY_DEFAULT);
						broadCast.putExtra(EXTRA_STATUS, status.name());
						broadCast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadCast);						
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist is current at this moment; with none, the
				// request ends at once as ERROR_EXPANDING with no id.
				Playlist parent = Radio242306_PlaylistManager.currentPlaylist;
				String parentId = "";
				if(parent != null) {
					parentId = parent.id;
					// Each of the four array ids must be supplied by the caller, since each is
					// passed straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean safeCurrentPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newcurrentPlaylist = null;
					// An empty filename turns saving off. A null one is not caught here, so
					// savePlaylist later reports ERROR_SAVING.
					if("".equals(filename)) {
						safeCurrentPlaylist = false;
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else if(parent != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(parent.id, parent.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = parent.description;
								expander.imageUrl = parent.imageUrl;
								expander.author = parent.author;
								expander.link = parent.link;
								expander.storageName = parent.folder;
								newcurrentPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand while building;
					// that case takes priority over a built result.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else if(newcurrentPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the parent playlist; the broadcast that follows
						// then makes the new playlist current.
						AudioService.onPlaylistExpanded(parent);
						broadcastPlaylistExpanded(newcurrentPlaylist);
						if(safeCurrentPlaylist) {
							savePlaylist(newcurrentPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist current = Radio242306_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current now; a null playlist or a missing filename ends as
				// ERROR_SAVING.
				savePlaylist(current, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and passes the age check. A
	 * stale, missing or unreadable file returns null after setting its status, while a failed or
	 * cancelled loader returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;	
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isFailed() || loader.isCancelled()) {						
				} else {
					// a positive max age rejects files older than it (or dated in the future)
					long age = now - loader.timestamp;
					// For example, with the one-day default, a file stamped 90,000,000 ms ago has
					// an age above 86,400,000 and is STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader makes it the one a cancel request or onDestroy acts on.
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Invalid arguments and an IOException both end here as ERROR_SAVING, with an error
		// broadcast carrying the filename, which may be null.
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the field's current value, which the caller has just set;
		// filename and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
			// this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		if(filename != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a running service, and
	 * gives UNKNOWN when nothing was stored. The stored text must match a PlaylistStatus constant,
	 * since valueOf rejects any other name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_FILENAME, 0);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);			
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);			
		// EXPANDING counts here as well as in isLoading, as an expand request may end by saving.
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);			
		if(status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
