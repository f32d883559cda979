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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is also
 * written to shared prefs so other components can read it through getStatus without binding.
 */
public class Radio242313_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so receivers must use these constants rather
     * than building names from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    //playlist shared prefs
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242313.PlaylistManager";

    /**
     * Holds a PlaylistStatus constant name, which getStatus reads back with valueOf.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    //extras for an intent load a possibly already loaded playlist file
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    //extras for an intent to expand a playlist
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //boolean

    //extras for the broadcasts for done
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    // Only currently loaded/expanded/saved playlist
    private static Playlist currentPlaylist;

        // Current status, also persisted in shared prefs
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The application wide broadcast manager
    private LocalBroadcastManager broadcastManager;

    public Radio242313_PlaylistManager() {
        super("Radio242313_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylistFile, so any existing file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intent to load a playlist file regardless of its age
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio242313_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any outstanding load/expand/save operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Not always an intent
        if (intent == null) { return; }

        // Only LOAD, EXPAND and SAVE are handled here. A CANCEL intent is still queued by
        // onStartCommand and does nothing when it arrives.
        final String action = intent.getAction();

        // LOAD a static playlist resource file
        if (ACTION_LOAD.equals(action)) {
            // Flag that we are starting to action the intent
            setStatus(PlaylistStatus.LOADING);

            // Which playlist static resource file do we want to use
            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // Max age of a playlist in milliseconds, one day by default
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Without a playlist filename there is nothing to load
            if (playlistFile == null || "".equals(playlistFile)) {
                // An empty or missing filename reports ERROR_LOADING. A null filename leaves the
                // filename extra out of the error broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            // Load the playlist - null if fails
            final Playlist playlist = loadPlaylistFile(playlistFile, maxAgeMillis);

            // If the action wasn't cancelled and it was successful then say it has been loaded
            // If it wasn't successful then say it has not been loaded
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                // A null playlist covers not found, stale, an IO error and a loader that reported
                // failure. EXTRA_STATUS in the NOT_LOADED broadcast tells receivers which one it
                // was.
                if (playlist != null) {
                    // Broadcast a playlist loaded event to all registered recipients
                    if (playlist != null) {
                        // Create the intent to send
                        final Intent broadcast = new Intent();
                                            // currentPlaylist is replaced before the broadcast
                                            // goes out, so receivers calling getCurrentPlaylist
                                            // see the new playlist.
                                            broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist
                        currentPlaylist = playlist;

                        // Add the filename for later reloading if needed
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        // And the playlist ID which may be useful to match newly expanded playlists to previously loaded versions
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the intent
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // Broadcast a playlist could not be loaded event to all registered recipients
                    // Create the intent to send
                    final Intent broadcast = new Intent();
                                    // Status here is NOT_FOUND, STALE or ERROR_LOADING, or still
                                    // LOADING when the loader failed without throwing.
                                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the status to the intent
                    broadcast.putExtra(EXTRA_STATUS, status.name());

                    // Add the filename for later reloading if needed
                    broadcast.putExtra(EXTRA_FILENAME, playlistFile);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast an error has occurred - and reset the state of the manager
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // The filename is included so receivers can retry the load.
                broadcastError(playlistFile, null);
            }

        // EXPAND a loaded playlist
        } else if (ACTION_EXPAND.equals(action)) {
            // Update the status
            setStatus(PlaylistStatus.EXPANDING);

            // The playlist to expand
            final Playlist toExpand = currentPlaylist;

            // Nothing to expand
            if (toExpand == null) {
                // EXPAND uses whatever the last successful load, expand or setCurrentPlaylist left
                // in currentPlaylist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The ID is captured up front so every error broadcast from this branch can name the
            // playlist.
            final String playlistId = toExpand.id;

            // Get the params passed in the intent
            // Get the resource ids for playlist expanding
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // The filename to save the newly expanded playlist as after it has been expanded
            final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);

            // Get whether to save a playlist after it has been expanded
            final boolean savePlaylist = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Get the expanded playlist
            Playlist expanded = null;

            // Check if we have been cancelled
            if (cancelled) {
                // If it wasn't successful then say it has not been done
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if (toExpand != null) {
                // Get the resources
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a CANCEL or onDestroy on the main thread can stop it
                    // mid-expand.
                    expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                    if (expander != null) {
                        // Populate the expander with all the data it needs to expand the playlist
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // Copy the details of the playlist
                        expander.imageUrl = toExpand.imageUrl;
                        expander.author = toExpand.author;
                        expander.link = toExpand.link;
                        expander.description = toExpand.description;
                        expander.storageName = toExpand.folder;

                        // Now expand it
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check if we have been cancelled
            if (expander != null && expander.isCancelled()) {
                // If it wasn't successful then say it has not been done
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // EXPANDED is set before AudioService is notified and before the broadcast. An
                // optional save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                // A failed save still leaves the expanded playlist current.
                if (expanded != null) {
                    // All done expanding so flag it so
                                    setStatus(PlaylistStatus.EXPANDED);

                                    // Let the AudioService know that a playlist has been expanded
                    AudioService.onPlaylistExpanded(toExpand);

                    // Broadcast a playlist expanded event to all registered recipients
            // Create the intent to send
            final Intent broadcast = new Intent();
            // Receivers match the expanded playlist to the previously loaded one by its playlist
            // ID.
            broadcast.setAction(BROADCAST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the current playlist
            currentPlaylist = expanded;

            // Add the playlist ID so that it can be matched up with previously loaded playlist
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

            // Broadcast the intent
            broadcastManager.sendBroadcast(broadcast);

    // Should the newly expanded playlist be saved after expanding
            if (savePlaylist) {
                // Yes save the playlist
                savePlaylist(expanded, saveAsFilename);
            }

                } else {
                    // Expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        // SAVE the currently loaded playlist
        } else if (ACTION_SAVE.equals(action)) {
            // Set status flag
            setStatus(PlaylistStatus.SAVING);

            // The playlist to save
            final Playlist playlist = currentPlaylist;

            // The filename to save the playlist as
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save the playlist to a file
            savePlaylist(playlist, filename);
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * rather than waiting behind the work in progress. stopSelf with no start ID stops the service
     * even if more intents are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we have been cancelled then cancel any outstanding stuff and kill self
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any in progress operations
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Ensure we kill ourselves off once the service is not in use
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loaded, was not cancelled and is fresh. The status is set to
     * say why. The current time is taken before loading, so age is measured from the start of the
     * load.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        // Get the playlist loader
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Get the current time
                long now = System.currentTimeMillis();

                // Load the playlist file
                loader.load(this, filename);

                // Build the playlist if we weren't cancelled or we haven't failed to load it
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Check the currency of the loaded file
                    long age = now - loader.timestamp;
                    // maxAge <= 0 skips the check. A negative age, meaning a modification time in
                    // the future, counts as stale. With a one-day limit, a file modified 25 hours
                    // ago has an age of 90,000,000 ms, which exceeds 86,400,000 ms, so it is
                    // STALE.
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        // File is current so build the playlist
                        playlist = loader.createPlaylist(this);
                        // Only a fresh playlist is built and reported to AudioService.
                        setStatus(PlaylistStatus.FRESH);

                        // Let the AudioService know a playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // File was stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e01) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e02) {
                e02.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the playlist
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. This replaces the
     * loader field, which onDestroy relies on to leave a save running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Get the loader with the playlist to save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to a file
                    loader.save(this, filename);

                    // Set status to say saved and dispatch broadcast
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the playlist saved
            // Create the intent to send
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the filename for later reloading if needed
            broadcast.putExtra(EXTRA_FILENAME, filename);

            // Broadcast the intent
            broadcastManager.sendBroadcast(broadcast);

                    // Returning here skips the error broadcast below. Any IOException falls
                    // through to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Broadcast that the playlist could not be saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status to the intent
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Add the filename for later reloading if needed
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        // Add the playlist ID if there was one
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus in another component sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set the status
        status = newStatus;

        // Store in the shared prefs for the playlist manager
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Store the new status
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                // Commit the change
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A stored name that no longer matches a PlaylistStatus constant makes valueOf throw, so
     * renaming a constant breaks reading previously saved prefs.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        //read the status from shared prefs
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * These read the persisted status, not the in-memory field of a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * currentPlaylist is static, so it is shared by every service instance and by callers outside
     * the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
