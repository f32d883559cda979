/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeps the latest result
 * in a static playlist that other components read through getPlaylist, and reports each outcome
 * with a local broadcast. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can query progress without the service instance. Cancel
 * intents are handled in onStartCommand on the main thread, which flags and cancels the current
 * loader or expander while onHandleIntent is still busy; onHandleIntent checks those flags once
 * the work returns. Expansion needs a playlist that is already loaded and can finish with a save.
 */
package com.mivorio.dev666623.app848985;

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

public class Radio242311_PlaylistManager extends IntentService {
	/**
	 * Shared by the intent actions and the broadcast actions, so receivers can match on one
	 * prefix; extras use EXTRA_PREFIX instead.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.";
	
	/* Intent Actions */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Acted on in onStartCommand, not in the worker queue, so it can interrupt work that is
     * already running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Intent extra-data parameters */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent the
     * default is one day.
     */
    private static final String EXTRA_MAX_FILE_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string; a null filename passes that test, but
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /* Events/Broadcasts */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Private preferences file that holds the last status under PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    /**
     * Replaced by each load and by each save, and read from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any single service instance; it holds the result of the last
     * successful load or expansion, or whatever setPlaylist stored.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /* Builds an intent that loads the given playlist file, whatever its age */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio242311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check, so any file timestamp is accepted.
        intent.putExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 0L);
    	
    	return intent;	
    }

    public Radio242311_PlaylistManager() {
        super("Radio242311_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cut a save
        // short; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
        	fileLoader != null && 
        	(fileLoader.isPending() || fileLoader.isRunning())) {
        	fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && 
        	(expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, so null is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and yields ERROR_LOADING plus an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation outranks any loaded result: the playlist is discarded here,
	                // even though loadPlaylist may already have set FRESH and notified
	                // AudioService.
	                if (cancelled ||
	                	(fileLoader != null && fileLoader.isCancelled()) ||
	                	(expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                	return;
	                }
                	if (playlist != null) {
	                	if (playlist != null) {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Stored before the broadcast goes out, so a receiver calling
	                        // getPlaylist gets this playlist.
	                        sharedPlaylist = playlist;
	                        
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                	}
                	}
                	else {
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; if the loader failed without an exception, the status is still
                        // LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = null;
                // Kept in a local because the static field is replaced later in this branch.
                Playlist originalPlaylist = sharedPlaylist;
                if (originalPlaylist != null) {
                	String playlistId = originalPlaylist.id;
	                // All four array resource ids must be supplied; 0 is not a valid resource id,
	                // and getStringArray throws for it.
	                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalPlaylist.id);
		            	return;
		            }
		            else if (originalPlaylist != null) {
		                Resources res = getResources();
		                if (res != null) {
		                	// The expander takes the loaded playlist's id, title and metadata,
		                	// then builds a new playlist from four parallel arrays of files,
		                	// titles, descriptions and track type names.
		                	expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
			                if (expander != null) {
				                String[] filenames = res.getStringArray(filesResourceId);
				                String[] titles = res.getStringArray(titlesResourceId);
				                String[] descriptions = res.getStringArray(descriptionsResourceId);
				                String[] trackTypeNames = res.getStringArray(trackTypesResourceId);  
				                expander.description = originalPlaylist.description;
				                expander.imageUrl = originalPlaylist.imageUrl;
				                expander.author = originalPlaylist.author;
				                expander.link = originalPlaylist.link;
				                expander.storageName = originalPlaylist.folder;
				                playlist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();	
		                	}
		                }
		            }
		            // The expander may have been cancelled by onStartCommand or onDestroy while
		            // addTracks or build was running.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
		            }
		        	if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService receives the playlist as it was before expansion, not the
		        		// expanded one.
		        		AudioService.onPlaylistExpanded(originalPlaylist);
	                	if (playlist != null) {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        sharedPlaylist = playlist;
	                        
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                	}
		        		// The save runs on the same worker thread after the broadcast, so the
		        		// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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
                	// No playlist is loaded, so the error carries neither a filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the flags
            // take effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (fileLoader != null) {
            		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping also brings onDestroy, which cancels any loader or expander still
            	// active.
            	stopSelf();
            }
        }
    	// The cancel intent is still passed on, so it is queued and reaches the empty branch in
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Returns null on any outcome except a fresh load, leaving the status at NOT_FOUND,
     * ERROR_LOADING or STALE, or unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
			try {
	            // The time is taken before loading, so time spent reading the file adds to the
	            // file's measured age.
	            long nowMillis = System.currentTimeMillis();
	            fileLoader.load(this, fileName);
	            // load fills timestamp, so the age is known here.
	            if (fileLoader.isCancelled() || fileLoader.isFailed()) {
	                return playlist;
	            }
	            long fileTimestampMillis = fileLoader.timestamp;
	            long fileAgeMillis = nowMillis - fileTimestampMillis;
	            // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
	            // before now, the age exceeds the limit, so the result is STALE. A timestamp in
	            // the future gives a negative age, which is STALE too.
	            if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
		            setStatus(PlaylistStatus.STALE);
	            	return playlist;
	            }
	            playlist = fileLoader.createPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	// AudioService is notified only after a fresh load.
            	AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this clause must stay above the
				// general one; a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the shared fileLoader field; onDestroy checks for SAVING so that it does not
    	// cancel this loader.
    	fileLoader = new Playlist.PlaylistLoader(playlist);
    	if (fileLoader == null) {
    		return;
    	}
    	try {
    		fileLoader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Radio242311_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
    	} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
    
    /**
     * Reads the persisted value, so any context can query it without a service instance; valueOf
     * throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the new value is stored
                // before the caller sends its broadcast.
                editor.commit();
        	}
        }
	}
    
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio242311_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers why the operation
        // failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Counts EXPANDING as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Counts EXPANDING as saving too, since an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Replaces the shared playlist without a broadcast or a status change.
	 */
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
