package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev666623.app848985.Playlist.PlaylistExpander;
import com.mivorio.dev666623.app848985.Playlist.PlaylistLoader;
import com.mivorio.dev666623.app848985.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves Playlists and broadcasts the results.
// Expanding builds a new Playlist from the track resource arrays
// passed in the Intent.
public class Radio242305_PlaylistManager extends IntentService {

  // Actions
  public static final String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.CANCEL";

  // Broadcast Action
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
	  "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
	  "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.ERROR";


  // Extras
  private static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
  /**
   * Read in onHandleIntent with a one-day default when the extra is absent; a value of 0 or less
   * turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Name of the SharedPreferences used to keep the status
  // between invocations of this service.
  private static final String BUNDLE_NAME = "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager";
  /**
   * Holds status.name() of a PlaylistStatus; readStatus turns it back into the enum with valueOf.
   */
  private static final String PREF_STATUS = "STATUS";

  // Sends local broadcasts with the result of each action.
  private LocalBroadcastManager broadcastManager;

  // The last Playlist loaded or expanded, kept so that an
  // operation such as Expand can be performed on it later.
  private static Playlist currentPlaylist;

  // Task used to load or save the playlist file.
  private volatile PlaylistLoader playlistFile;
  
  // Task used to expand the playlist.
  private volatile PlaylistExpander playlistExpander;
  
  // Cancelled flag set by different threads
  private volatile boolean cancelled;


  // Status for the current load, expand, save etc.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio242305_PlaylistManager() {
    // The name is used for the worker thread that runs onHandleIntent; intents are handled one at
    // a time, in arrival order.
    super("Radio242305_PlaylistManager");
  }

  // Builds and returns an Intent with an Action of LOAD with
  // the given filePath as the filepath extra.
  static Intent createLoadIntent(final Context context, final String filePath) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio242305_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filePath);
    // 0 turns off the age check in loadPlaylist, so a load started this way is never STALE.
    // Without this extra, onHandleIntent would apply its one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /** Loads and returns a Playlist if the supplied maxAgeInMillisecs has not yet expired.
   *
   * @param filePath          Full filepath of the playlist to load.
   * @param maxAgeInMillisecs Max Age in milliseconds.
   * @return A Playlist which was not stale, otherwise null.
   */
  private Playlist loadPlaylist(final String filePath, long maxAgeInMillisecs) {

    // Create and use the PlaylistLoader with the supplied filename.
    playlistFile = new PlaylistLoader();
    // Stays null on every path except a fresh, successful load, so callers treat null as "not
    // loaded" and read the reason from status.
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // Taken before the load, so the time spent reading the file does not count towards its
        // age.
        final long now = System.currentTimeMillis(); // Get the date and time now.

        // Load the playlist file.
        playlistFile.load(this, filePath);

        // If the playlist was successfully loaded then create
        // a Playlist object ready for use.
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

          // We have successfully loaded the Playlist  but is it too old?
          long fileAge = now - playlistFile.timestamp;

          // If an age limit has been imposed then check the file age against the limit.
          if (maxAgeInMillisecs > 0) {
            // Example: with a limit of 86400000 (one day), a file 90000000 ms old is STALE. A
            // negative age means the timestamp lies ahead of the clock and is rejected too. Either
            // way this returns before AudioService is told.
            if (fileAge < 0 || fileAge > maxAgeInMillisecs) {
              // The playlist file is too old, or was created in the future!!
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }

          // The file age was ok, so get and return the playlist.
          playlist = playlistFile.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Hand the playlist to the AudioService.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file reports NOT_FOUND without a stack trace; other I/O failures report
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Read the status value from persistent storage
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(BUNDLE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        // setStatus only ever stores status.name(), so valueOf always gets a PlaylistStatus name.
        // The default passed to getString goes unused because contains() was checked first.
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getActionPrefix() {
    // Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys do not.
    return BUNDLE_NAME + ".";
  }

  // (Re-)set the playlist
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filePath) {
    // A null or empty path skips the save and ends in ERROR_SAVING with an error broadcast.
    if (playlist != null && filePath != null && !"".equals(filePath)) {
      setStatus(PlaylistStatus.SAVING);

      // Create a PlaylistLoader from a playlist and save it to the given path.
      playlistFile = new PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filePath);
          setStatus(PlaylistStatus.SAVED);

          // Broadcast an Intent that the playlist was saved.
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filePath);
          broadcastManager.sendBroadcast(intent);
          return;
        } catch (IOException ioe) {
          // Falls through to the ERROR_SAVING broadcast below; only the success path returns
          // early.
          ioe.printStackTrace();
        }
      }
    }

    // Something went wrong saving the file so broadcast
    // that the particular Playlist failed to save..
    setStatus(PlaylistStatus.ERROR_SAVING);
    // filePath may be null here, and broadcastError then leaves the extra out.
    broadcastError(filePath, null);
  }

  // Stores the status in the SharedPreferences as well so that
  // other components can read it with readStatus().
  private void setStatus(final PlaylistStatus status) {
    // Must run before any broadcast, because broadcastError and the NOT_LOADED intent send this
    // field as EXTRA_STATUS.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(BUNDLE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so readStatus in other components sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }

  // Broadcast an Intent that an error occurred.
  private void broadcastError(final String filePath, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever setStatus stored last, so callers set the error status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filePath != null) {
      intent.putExtra(EXTRA_FILENAME, filePath);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  // Returns the last playlist loaded or expanded.
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    // These helpers read the persisted value rather than the status field, so they work without a
    // reference to the running service.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Also runs after stopSelf() from a cancel. Any loader or expander still running or pending is
   * cancelled, except a loader while status is SAVING.
   */
  @Override
  public void onDestroy() {
    // If the IntentService is going away then cancel any
    // running tasks, unless a playlist is being saved.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
      // The loader is cancelled by setting its state directly; nothing here waits for it to stop.
      playlistFile.state = LoaderState.CANCELLED;
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Set the loading state.
        setStatus(PlaylistStatus.LOADING);

        final String filePath = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms = 24 h × 3600 s × 1000 ms. This applies only when the intent carries no
        // max-age extra.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

        // If the playlist filePath was set then fetch its content.
        if (filePath != null && !"".equals(filePath)) {
          Playlist playlist = loadPlaylist(filePath, maxAgeMilliseconds);
          // cancelled is set on the main thread in onStartCommand and is never reset. Once a
          // cancel arrives, every later LOAD on this service instance ends in CANCELLED_LOADING. A
          // cancelled expander from an earlier EXPAND counts as well.
          if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              // Now wind up the loading - just broadcast the id of the Playlist loaded
              if (playlist != null) {

                // Broadcast an Intent that the playlist was loaded all ok.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful load, never on a stale, missing or
                // failed one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filePath);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              // Broadcast an Intent that the playlist was not loaded.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. It is still
              // LOADING when the loader failed without throwing.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filePath, null);
          }
        } else {
          // A null or empty file path never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Set the expanding state.
        setStatus(PlaylistStatus.EXPANDING);

        // Get the current Playlist.
        final Playlist playlist = currentPlaylist;
        final String id = (playlist != null ? playlist.id : null);
        final Playlist oldPlaylist = playlist;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          // All four resource ids are required. An absent extra gives 0, which getStringArray
          // cannot resolve, so it throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filePath = intent.getStringExtra(EXTRA_FILENAME);
          // A null path still passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filePath) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          } else
          if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Expand the newly loaded Playlist
              playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                final String files[] = res.getStringArray(filesResId);
                final String titles[] = res.getStringArray(titlesResId);
                final String descriptions[] = res.getStringArray(descriptionsResId);
                final String trackTypes[] = res.getStringArray(trackTypesResId);

                // Copy the playlist's details to the expander.
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.link = playlist.link;
                playlistExpander.storageName = playlist.folder;

                // Build the expanded playlist from the resource arrays.
                expandedPlaylist =
                    playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked after expand returns, so a cancel that arrives during expansion discards the
          // result and leaves currentPlaylist unchanged.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else
          if (expandedPlaylist != null) {
            // Switch over to the new Playlist.
            setStatus(PlaylistStatus.EXPANDED);

            // Hand the original playlist to the AudioService.
            AudioService.onPlaylistExpanded(oldPlaylist);

            // Broadcast an Intent that the playlist was expanded.
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast, so the stored status ends as SAVED or
              // ERROR_SAVING rather than EXPANDED.
              savePlaylist(expandedPlaylist, filePath);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // currentPlaylist was null, so the error carries neither a playlist id nor a file path.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {

        // Set the saving state.
        setStatus(PlaylistStatus.SAVING);
        
        // savePlaylist sets SAVING again. It reports ERROR_SAVING if currentPlaylist or the path
        // is null.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing
      }
    }
  }

  // Cancels any running task as soon as the cancel action arrives.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy on the worker thread. A cancel
    // therefore takes effect here at once instead of waiting in the queue.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Signal to the PlaylistLoader that we want to cancel.
        if (playlistFile != null) {
          playlistFile.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() leads to onDestroy, which cancels anything still running or pending.
        stopSelf();
        // The cancel intent is still passed to IntentService; if it is handled, onHandleIntent
        // does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
