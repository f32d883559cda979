package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service that handles loading, expanding and saving of a playlist of channels.
// The playlist can be expanded to incorporate data from string resources such as
// channel names etc. (see Playlist.PlaylistExpander). Progress is reported through
// local broadcasts and a status kept in the shared preferences.
public class Radio242310_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by ACTION_CANCEL and never cleared, so every later request handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    // Last loaded or expanded playlist, used by later ACTION_EXPAND and ACTION_SAVE requests.
    private static Playlist currentPlaylist = null;

    public Radio242310_PlaylistManager() {
        super("Radio242310_PlaylistManager");
    }

    // Get the action string prefix for this manager
    public static String getActionPrefix() {
        // The ACTION_ and BROADCAST_ constants all start with this prefix, but the EXTRA_ keys do
        // not: they lack the "Radio242310." part, so filtering extras by this prefix matches none
        // of them.
        return "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.";
    }

    // Load a playlist from a file in the app's internal storage
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Radio242310_PlaylistManager.class);
        intent.setAction(Radio242310_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Radio242310_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the age check entirely, so a file of any age is
        // parsed.
        intent.putExtra(Radio242310_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        0L); // 0 here means no max age
        return intent;
    }

    // Convenience methods to query certain aspects of the PlaylistManager's activity

    // Get the current status of playlist management operations
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Must use the same preferences file and "STATUS" key as setStatus.
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException for anything else.
            retval = PlaylistStatus.valueOf(s);
        }
        return retval;
    }

    // Find out if the playlist is currently expanding
    static boolean isExpanding(ContextWrapper context) {
        return (Radio242310_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Find out if the playlist is currently loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio242310_PlaylistManager.getStatus(context);
        return (
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Find out if the playlist is currently saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio242310_PlaylistManager.getStatus(context);
        return (
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Getter for the current playlist object
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Setter for the current playlist object
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through this local broadcaster, so only receivers
        // registered in this app's process get them.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are processing a load then it should be cancelled
        if (
                status != PlaylistStatus.SAVING && // never interfere with a save operation - let it complete if possible
                loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If we are processing an expand then it should be cancelled
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status ASAP so that any retry requests aren't kicked off in the meantime
                setStatus(PlaylistStatus.LOADING);
                // Get the filename from the intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. createLoadIntent always passes 0, which disables the check.
                Long l = 1000L * 60 * 60 * 24; // 24 hours
                l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, l);
                // An empty filename is rejected with ERROR_LOADING. The broadcast then carries no
                // filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist
                Playlist playlist = loadPlaylist(filename, l);
                // If cancelled, then report it as an error
                if (
                        cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Broadcast either success or failure to retrieve the playlist
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localintent = new Intent();
                            localintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // make it accessible for future use
                            localintent.putExtra(EXTRA_FILENAME, filename);
                            localintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(localintent);
                        }
                    }
                    else {
                        Intent localintent = new Intent();
                        localintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the failures apart.
                        localintent.putExtra(EXTRA_STATUS, status.name());
                        localintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(localintent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expanded = null;
                // Set the status ASAP so that any retry requests aren't kicked off in the meantime
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Expand the current playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME); // may be null
                    // An empty filename turns saving off. A null one still passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Create a PlaylistExpander for the current playlist
                            expander = new Playlist.PlaylistExpander(
                                    current.id,
                                    current.folder);
                            if (expander != null) {
                                // Get the app-specific string arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the playlist's details to the expander
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.imageUrl = current.imageUrl;
                                currentExpander.description = current.description;
                                currentExpander.author = current.author;
                                currentExpander.link = current.link;
                                currentExpander.storageName = current.folder;
                                // Expand and build the playlist from the given data in the arrays
                                expanded = currentExpander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // If cancelled, then get out of here NOW - state will be CANCELLED
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        // Broadcast that we've finished expanding
                        if (expanded != null) {
                            Intent localintent = new Intent();
                            localintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // make it accessible for future use
                            Radio242310_PlaylistManager.currentPlaylist = expanded;
                            localintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcaster.sendBroadcast(localintent);
                        }
                        if (doSave) {
                            // Runs after the EXPANDED broadcast and overwrites the status with
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else { // current playlist is null - no point in trying to expand it
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set the status ASAP so that any retry requests aren't kicked off in the meantime
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent processes intents
            // one at a time. A cancel queued behind a running load would only be seen after that
            // load finished.
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag to show that we don't want to get any further
                cancelled = true;
                // If we are processing a load then it should be cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // If we are processing an expand then it should be cancelled
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Load a playlist
    // Return a playlist if successful, otherwise null.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get current time so that we can calculate lastModified age later on
                long now = System.currentTimeMillis();
                // Load the given file
                loader.load(this, filename); // throws IOException
                // No status is set on this path; the caller sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or stopped - nothing more we can do
                }
                else {
                    // Example: now = 10,000 and lastModified = 4,000 give an age of 6,000. With
                    // maxAge = 5,000 the result is STALE and null is returned. A negative age,
                    // with the file dated in the future, is also treated as STALE.
                    long playlistAge = now - loader.timestamp;
                    if (
                            (maxAge > 0) &&
                            ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass, and Java rejects a catch for it placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        // Any rejected argument skips the save and falls through to the !ok branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader, so cancel and onDestroy now act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename); // throws IOException
                    ok = true;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    ok = false;
                }
                // Broadcast that we've finished saving
                if (ok) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent localintent = new Intent();
                    localintent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localintent.addCategory(Intent.CATEGORY_DEFAULT);
                    localintent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(localintent);
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(
                "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from other components sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error together with the current status
        Intent localintent = new Intent();
        localintent.setAction(BROADCAST_ERROR);
        localintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set just before this call, so callers must call setStatus
        // first.
        localintent.putExtra(EXTRA_STATUS, this.status.name());
        // Allow for either filename or playlist ID to be null
        if (filename != null) {
            localintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(localintent);
    }
}
