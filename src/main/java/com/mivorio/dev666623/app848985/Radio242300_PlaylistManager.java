/*
 * Loads, expands and saves playlists as an IntentService. onHandleIntent runs one request at a
 * time on a worker thread, while a cancel request is caught at once in onStartCommand on the main
 * thread and flags the running loader or expander. Each step records its PlaylistStatus in the
 * status field and in private shared preferences through setStatus, so static helpers such as
 * readStatus can report progress to code that holds only a Context. Expand and save read the
 * static currentPlaylist, so a load or setCurrentPlaylist must come first. Each outcome goes out
 * as a local broadcast.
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

public class Radio242300_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;      // The last playlist loaded or expanded
    /**
     * Volatile because the worker thread writes it and broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true only by onStartCommand on the main thread and read by the worker thread; nothing
     * shown resets it for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio242300_PlaylistManager() {
        super("Radio242300_PlaylistManager");
    }

    // Constants
    private static final String ACTION_BASE = "com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.";

    // Name of the shared preferences that hold the status
    private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242300.PlaylistManager";

    // Actions for Intents
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Extras for Intents
    private static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";

    // Actions for Broadcasts
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    /**
     * Loading was successful. Extras include
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Loading did not produce a playlist. Extras include
     * EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Expanding was successful. Extras include
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Saving completed. Extras include EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * An error occurred or the operation was cancelled.
     * Extras include EXTRA_STATUS and, when known,
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Builds an intent that loads the playlist from the given file
     * without a maximum age.
     *
     * @param context the context that makes this call.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The max age of 0 turns off the staleness check in loadPlaylist; a load intent without
        // this extra falls back to 24 hours instead.
        final Intent intent = new Intent(ACTION_LOAD,null, context, Radio242300_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it is
     * stale, missing, cancelled or cannot be read.
     */

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Stays null unless the file was read and passed the age check, so callers must look at
        // status to learn why.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when this load started, not from when it finished.
                final long loadStartMillis = System.currentTimeMillis();
                long currentLoadMillis;
                loader.load(this, fileName);
                // If the loader was cancelled or failed, no status is set here, so it stays
                // LOADING when called from onHandleIntent.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before loadStartMillis, the age exceeds the limit and the result is STALE.
                    currentLoadMillis = loadStartMillis - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start time, also counts
                    // as stale, but only when a positive max age was given.
                    if (maxAgeMillisecs > 0 && (currentLoadMillis < 0 || currentLoadMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads, not stale or failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException f) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise never be matched.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name and mode as setStatus, so this reads what the service last
        // committed.
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        // A missing key gives UNKNOWN; valueOf throws on a string that names no constant, which
        // setStatus avoids by writing only name().
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other code supply the playlist that expand and save work on without loading a file.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String fileName) {
        // A null or empty name, or no playlist, reports ERROR_SAVING without touching any file.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into the shared field; onDestroy leaves it uncancelled while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                // SAVED and the broadcast follow only if save returns without an IOException.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * broadcastError reads the status field, so setStatus must be called before it for the
     * broadcast to carry the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The value passed as downloadUrl goes out under EXTRA_FILENAME; null arguments are left out
     * of the broadcast.
     */
    private void broadcastError (final String downloadUrl, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (downloadUrl != null) {
            broadcast.putExtra(EXTRA_FILENAME, downloadUrl);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the preferences, not the field, so they reflect the last committed status even
     * after the service has stopped; after a fresh load it is FRESH, and this returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every handler sends through this, and onCreate runs before onStartCommand and
        // onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is left alone so the save can finish; otherwise
        // its state is set to CANCELLED directly.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }



    /**
     * Handles the load, expand and save actions. Each outcome is
     * reported with a local broadcast, and the current status is
     * kept in the shared preferences.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // Runs on the IntentService worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String downloadUrl = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if (downloadUrl == null || "".equals(downloadUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(downloadUrl, null);
                } else {
                    final Playlist playlist = loadPlaylist(downloadUrl, maxAgeMillisecs);
                    // Cancellation is checked before the result, through both the flag and the
                    // loader or expander state, since onStartCommand may have set any of them.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Operation cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(downloadUrl, null);
                    } else if (playlist == null) {
                        // A problem loading the playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, downloadUrl);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null){
                        // The playlist was read successfully
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Record the last loaded playlist, so it can be requested later
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, downloadUrl);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during the run does not change
                // the source halfway.
                final Playlist sourceList = currentPlaylist;
                Playlist playlist = null;
                final String playlistId;
                if (sourceList == null) {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = sourceList.id;
                    // All four int extras are string-array resource ids; the one stored in
                    // saveAfterExpanding holds the files array. Each defaults to 0 when absent, so
                    // the caller must supply all four.
                    final int saveAfterExpanding = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int tracksId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int tracksDetailsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksUnusedId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename leaves the choice to the
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpandingThenSave = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // A CANCEL intent arrived before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceList.id);
                        // Returning here skips the shared result handling below, so only one error
                        // broadcast goes out.
                        return;
                    } else if (sourceList != null) {

                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each request, stored in the field so a cancel can
                            // reach it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(sourceList.id, sourceList.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(saveAfterExpanding);
                                final String[] titles = resources.getStringArray(tracksId);
                                final String[] descriptions = resources.getStringArray(
                                        tracksDetailsId);
                                final String[] types = resources.getStringArray(
                                        tracksUnusedId);
                                expander.description = sourceList.description;
                                expander.imageUrl = sourceList.imageUrl;
                                expander.author = sourceList.author;
                                expander.link = sourceList.link;
                                expander.storageName = sourceList.folder;
                                // The four arrays go to addTracks as parallel lists, and build
                                // returns the new playlist.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during addTracks wins even if build
                    // still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source list, while currentPlaylist and the
                        // broadcast carry the expanded one.
                        AudioService.onPlaylistExpanded(sourceList);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later expand or save requests now work on the expanded list.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpandingThenSave) {
                            // Runs in the same worker call, after the EXPANDED broadcast; status
                            // then moves to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Taken when this intent is handled, so it is whatever the last load, expand or
                // setCurrentPlaylist left; null ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent is delivered, whereas onHandleIntent would
        // only see it after the running job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super and queued, and onHandleIntent then does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
