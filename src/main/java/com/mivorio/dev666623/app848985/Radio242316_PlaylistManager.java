/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * updateStatus, which also writes it to shared preferences so the static helpers can read it
 * without a service instance. The current playlist sits in a static field: LOAD sets it, EXPAND
 * reads it as its source and replaces it, and SAVE writes it to a file. CANCEL is caught in
 * onStartCommand on the main thread, which flags the loader and expander the worker is using; the
 * volatile fields carry that flag across threads.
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

public class Radio242316_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of getLoadedPlaylist, so an EXPAND or SAVE in a
	 * later service run still finds the playlist from an earlier LOAD.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL seen in onStartCommand; as an instance field it starts false again in a
	 * service instance created after the cancelled one stops.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value written by updateStatus; broadcasts copy its name into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Radio242316_PlaylistManager() 
	{
		super(Radio242316_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Passing 0 overrides the one-day default read in onHandleIntent, so a LOAD built here never
	 * ends STALE.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) 
	{
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.LOAD", null, 
				ctx, Radio242316_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the saved file is recent enough. On a missing file, a
	 * stale file or an I/O error it returns null and leaves the reason in status; a cancelled or
	 * failed loader also returns null but leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{			
			try {
				// The time is taken before loading starts. Example: maxAge 86400000 with a file
				// timestamp two hours before now gives fileAge 7200000, which is accepted; a
				// timestamp later than now gives a negative age, which is STALE.
				long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.isFailed()) 
	    			return playlist;
	    			
	    		long fileAge = now - loader.timestamp;
	    		// a max age of zero or less accepts a saved playlist of any age
	    		if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) 
	    		{
	    			// AudioService is notified here, before onHandleIntent checks for
	    			// cancellation.
	    			playlist = loader.createPlaylist(this);
	    			updateStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(playlist);
	    		}
	    		else 
	    			updateStatus(PlaylistStatus.STALE);

			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND and no stack trace is printed.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by updateStatus; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev666623.app848985.Radio242316.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast names used in this class.
	 */
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) 
	{
		Radio242316_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename or an IOException all end in ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			updateStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try {
					loader.save(this, filename);
					success = true;
					updateStatus(PlaylistStatus.SAVED);
					
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(localIntent);
					
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		if (!success) 
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE, the same file readStatus opens. commit() writes synchronously, so a
	 * readStatus call made after this returns sees newStatus.
	 */
	private void updateStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev666623.app848985.Radio242316.PlaylistManager", 0);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set status first, because the STATUS extra carries its current name; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) 
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast helper uses this manager, and it is set before any onHandleIntent call.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader used for saving is left alone so a write in progress is not marked cancelled;
		// loading loaders and the expander are stopped when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || 
				expander.isPending())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent != null) 
		{
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.LOAD".equals(action)) 
	    	{
	    		updateStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
	    		// defaults to one day
	    		final long maxAge = intent.getLongExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    				86400000L);
	    		// Fails before any file access; when filename is null the error broadcast has no
	    		// FILENAME extra.
	    		if (filename == null || "".equals(filename)) 
	    		{
	    			updateStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		Playlist playlist = loadPlaylist(filename, maxAge);
	    		
	    		// Cancellation is checked before the result, so a playlist loaded just as CANCEL
	    		// arrived is discarded and loadedPlaylist keeps its earlier value.
	    		if (cancelled || (loader != null && loader.isCancelled()) || 
	    				(expander != null && expander.isCancelled())) 
	    		{
	    			updateStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		else if (playlist != null) 
	    		{
	    			if (playlist != null) 
	    			{
		    			Intent localIntent = new Intent();
		    			localIntent.setAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			loadedPlaylist = playlist;
		    			localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
		    			localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
		    			broadcastManager.sendBroadcast(localIntent);
	    			}
	    			
	    			return;
	    		}
		
	    		// Reached when loadPlaylist returned null; STATUS tells receivers whether the file
	    		// was missing, stale, unreadable or the loader stopped.
	    		Intent localIntent = new Intent();
	    		localIntent.setAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
	    		localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
	    		
	    		broadcastManager.sendBroadcast(localIntent);
	    	}
	    	else if ("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.EXPAND".equals(action)) 
	    	{
	    		updateStatus(PlaylistStatus.EXPANDING);
	    		// EXPAND works only on a playlist already in memory, from an earlier LOAD, EXPAND
	    		// or setLoadedPlaylist.
	    		Playlist srcPlaylist = loadedPlaylist;
	    		
	    		if (srcPlaylist == null) 
	    		{
	    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		
	    		String srcPlaylistId = srcPlaylist.id;
	    		
	    		// Callers must supply all four string-array resource ids; 0 is what an absent
	    		// extra reads as.
	    		int filesResId = intent.getIntExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", 0);
	    		int titlesResId = intent.getIntExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", 0);
	    		int descriptionsResId = intent.getIntExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		int trackTypesResId = intent.getIntExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		String destFilename = intent.getStringExtra(
	    				"com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
	    		// A null filename passes the empty-string test, so with the flag set a save is
	    		// attempted and ends in ERROR_SAVING.
	    		boolean saveAfter = !"".equals(destFilename) && 
	    			intent.getBooleanExtra(
	    					"com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		
	    		Playlist playlist;
	    		if (cancelled) 
	    		{
	    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, srcPlaylist.id);
	    			playlist = null;
	    			return;
	    		}
	    		else 
	    		{
		    		Resources res = getResources();
		    		if (res == null) 
		    		{
		    			playlist = null;
		    		}
		    		else 
		    		{
		    			// The expander takes the source's id, title and metadata, then adds tracks
		    			// from the four arrays; build() returns the new playlist.
		    			expander = new Playlist.PlaylistExpander(srcPlaylist.id, 
		    											srcPlaylist.title);
		    			if (expander != null) 
		    			{
		    				String[] files = res.getStringArray(filesResId);
		    				String[] titles = res.getStringArray(titlesResId);
		    				String[] descriptions = res.getStringArray(descriptionsResId);
		    				String[] trackTypes = res.getStringArray(trackTypesResId);
		    				expander.description = srcPlaylist.description;
		    				expander.imageUrl = srcPlaylist.imageUrl;
		    				expander.author = srcPlaylist.author;
		    				expander.link = srcPlaylist.link;
		    				expander.storageName = srcPlaylist.folder;
		    				playlist = expander.addTracks(files, titles, descriptions, 
		    										trackTypes).build();
		    			}
		    			else 
		    				playlist = null;
		    		}
	    		}

	    		// A CANCEL during addTracks or build is seen here and takes precedence over a
	    		// built playlist.
	    		if ((expander != null && expander.isCancelled())) 
	    		{
	    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, srcPlaylistId);
	    			return;
	    		}
	    		else if (playlist != null) 
	    		{
	    			updateStatus(PlaylistStatus.EXPANDED);
	    			// AudioService receives the source playlist, before loadedPlaylist is replaced
	    			// with the expanded one.
	    			AudioService.onPlaylistExpanded(srcPlaylist);
	    			
	    			if (playlist != null) 
	    			{
		    			Intent localIntent = new Intent();
		    			localIntent.setAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			loadedPlaylist = playlist;
	
		    			localIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			
		    			broadcastManager.sendBroadcast(localIntent);
	    			}
	    			
	    			// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
	    			// then SAVED or ERROR_SAVING.
	    			if (saveAfter) 
	    				savePlaylist(playlist, destFilename);
	    			
	    			return;
	    		}
		
	    		// Reached when getResources() returned null or build() gave null.
	    		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, srcPlaylistId);
	    	}
	    	else if ("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.SAVE".equals(action)) 
	    	{
	    		// Saves whatever playlist is in memory; with none loaded, savePlaylist reports
	    		// ERROR_SAVING.
	    		updateStatus(PlaylistStatus.SAVING);
	    		savePlaylist(loadedPlaylist, 
	    				intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME"));
	    	}
	    	else if ("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.CANCEL".equals(action)) 
	    	{
	    		// do nothing
	    	}
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches the
     * work onHandleIntent is doing now instead of waiting behind it. The CANCEL intent is still
     * passed to super, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null) 
    	{
    		String action = intent.getAction();
    		if ("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.CANCEL".equals(action)) 
    		{
	    		cancelled = true;
	    		
	    		if (loader != null) 
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) 
	    		{
	    			expander.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
	    		// expander still running.
	    		stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
