/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes its PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll progress through
 * the static read helpers without binding to the service. A successful load or expand replaces the
 * static current playlist, which later expand and save requests use as their source. Cancel
 * requests skip the queue: onStartCommand sets a flag and stops the active loader or expander on
 * the calling thread before the intent is queued.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio242315_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242315.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager";
	/**
	 * SharedPreferences file for the STATUS entry; setStatus writes it and readStatus reads it, so
	 * both must keep using the same name and key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242315.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  /**
   * Private, so within this code only createLoadIntent sets it; an intent without it gets the
   * one-day default in onHandleIntent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, so it must be visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance; the load and expand branches replace it, and the
   * save and expand branches read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Never reset in this class, so once a cancel arrives, each later load or expand handled by this
   * instance reports a cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Set in onCreate, which runs before any request reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242315_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
  }

  /**
   * A null playlist or an empty or null filename ends with ERROR_SAVING and an error broadcast
   * that carries the filename only when it is non-null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a cancel during the save reaches this loader, while
			// onDestroy leaves it running as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
		      loader.save(this, filename);
					// Status is committed before the broadcast, so a receiver that calls
					// readStatus already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
          // broadcast saved playlist status
				  Intent broadcastIntent = new Intent();
				  broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				  broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
	        e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
				}
			}
		}
  }

  /**
   * Returns null when the load is cancelled or failed, the file is stale, missing or unreadable;
   * the status written along the way tells these apart for the caller's broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
  	Playlist playlist = null;
  	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
        // Taken before the load, so age is measured from when the request began. With maxAge
        // 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge and the file is
        // STALE.
        long now = System.currentTimeMillis();
        playlist = null;
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // A negative age, meaning a timestamp later than now, also counts as stale whenever a
          // max age is set.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            // if max age is zero, then it is ignored
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service hears about the playlist before onHandleIntent stores it as
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
			} catch (FileNotFoundException not_found) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
        e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
  	return playlist;
  }

  static boolean isLoading(ContextWrapper cw) {
  	 PlaylistStatus status = readStatus(cw);
  	 // Expansion counts as loading too, so callers polling this see one busy state across both
  	 // steps.
  	 return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
   * if the stored text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
  	SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	if (prefs != null) {
  		if (prefs.contains(STATUS_KEY)) {
  			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
  		}
  	}
  	return status;
  }

  public static String actionPrefix() {
  	// Every action and broadcast name in this class starts with this prefix and dot; extra names
  	// use a different prefix.
  	return ACTION_PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

	static boolean isExpanding(ContextWrapper cw) {
  	 PlaylistStatus status = readStatus(cw);
  	 return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    // Also true while expanding, since an expand request may end with a save.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The field is set first because broadcastError reads it; commit writes the preference
   * synchronously on the calling thread.
   */
  private void setStatus(PlaylistStatus stat) {
  	status = stat;
  	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	if (prefs != null) {
	  	SharedPreferences.Editor ed = prefs.edit();
	  	if (ed != null) {
	  		ed.putString(STATUS_KEY, stat.name());
	  		ed.commit();
	  	}
  	}
  }

  /**
   * Carries the current status name, so each caller sets the failure status before calling this;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction(BROADCAST_ERROR);
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
	broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  public Radio242315_PlaylistManager() {
    // The name is passed to IntentService for its worker thread.
    super("Radio242315_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
	public void onDestroy() {
  	// interrupt loading if we aren't saving
  	if (status != PlaylistStatus.SAVING) {
	  	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
  	}
  	// interrupt expansion
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
  	super.onDestroy();
  }
  
  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
    	String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
  			setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age extra.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L)); // default to one whole day
  			if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
  			} else {
  				Playlist playlist = loadPlaylist(filename, maxAge);
  				// Checked after the load returns; the expander test sees one left from an earlier
  				// expand request in this instance.
  				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
  				} else {
  					// loaded playlist
            if (playlist == null) {
              // not loaded
              Intent broadcastIntent = new Intent();
  					  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  					  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Status lets receivers tell a stale file from a missing or unreadable one.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadcastIntent);
            } else { // playlist != null
              // loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending, so a receiver that calls getCurrentPlaylist gets this
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
  				}
  			}
    	} else if (ACTION_EXPAND.equals(action)) {
  			setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever the last load or expand stored; with none, it fails with
        // ERROR_EXPANDING and no ids.
        Playlist src = currentPlaylist;
      if (src != null) {
        String playlistId = src.id; // used in error reporting
        // read resource ids
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A null filename passes this test, so the later save runs and ends in ERROR_SAVING.
        saveAfterExpanding = saveAfterExpanding && !"".equals(filename);
        // expand
        Playlist playlist = null;
        // A cancel that arrived before this point stops the request before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, src.id);
          return;
        } else if (src != null) {
    			Resources res = getResources();
    			if (res != null) {
    				// Kept in the shared field so a cancel from the main thread can stop it while
    				// tracks are being added.
    				expander = new Playlist.PlaylistExpander(src.id, src.title);
    				if (expander != null) {
	  					String[] files = res.getStringArray(filesResId);
	  					String[] titles = res.getStringArray(titlesResId);
	  					String[] descriptions = res.getStringArray(descriptionsResId);
	  					String[] trackTypes = res.getStringArray(trackTypesResId);
              // The new playlist keeps the source's description, image, author, link and folder;
              // only the tracks come from the resources.
              expander.description = src.description;
              expander.imageUrl = src.imageUrl;
              expander.author = src.author;
              expander.link = src.link;
              expander.storageName = src.folder;
	  					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    				}
    			}
        }
  			// Cancellation wins even when build returned a playlist, so a cancelled result is
  			// never stored or broadcast.
  			if (expander != null && expander.isCancelled()) {
  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
  			} else if (playlist != null) {
  				setStatus(PlaylistStatus.EXPANDED);
          // The audio service is passed the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(src);
          // expanded playlist
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          // save expanded playlist?
          if (saveAfterExpanding) {
          	savePlaylist(playlist, filename);
          }
  			} else {
  				setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
  			}
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    	} else if (ACTION_SAVE.equals(action)) {
  			setStatus(PlaylistStatus.SAVING);
    		// With no current playlist, savePlaylist reports ERROR_SAVING.
    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(action)) {
  			// handled by onStartCommand
      }
    }
  }

  /** The system calls this method when another component, such as an activity, requests
   * that the service be started, by calling {@link android.content.Context#startService(android.content.Intent)}.
   * @param intent The intent given to {@link android.content.Context#startService(android.content.Intent)}.
   * @param flags {@link #START_FLAG_REDELIVERY} or {@link #START_FLAG_RETRY}, or 0 (see constants).
   * @param startId A unique token representing this specific request to start.
   * @return A constant indicating what the system should do with the service if it is killed while processing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect at once
    // instead of waiting behind the running request; the queued cancel intent then does nothing in
    // onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // interrupt loading and expansion
      if (loader != null) {
    	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
    	  expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
