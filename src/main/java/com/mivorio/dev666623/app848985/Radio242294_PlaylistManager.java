/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field that other components read through
 * getCurrentPlaylist, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status checks can
 * query progress from any Context without a service instance. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the loader and expander the worker thread is
 * using. EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist stored.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio242294_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance and is shared with the static accessors;
     * LOAD and EXPAND replace it on success and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the NOT_LOADED broadcast send this field's name, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load, save and expand, and kept in fields so onStartCommand and onDestroy
     * can cancel the one currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND handlers on the
     * worker thread; it is only ever set to true.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcaster;

    public Radio242294_PlaylistManager() {
        super("Radio242294_PlaylistManager");
    }


    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so a
     * saved playlist of any age is accepted, unlike an intent with no age extra, which gets a
     * one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename ) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio242294_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename );
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns the loaded playlist only when loading succeeded and it is fresh enough, otherwise
     * null with the reason in the status; STALE, NOT_FOUND and ERROR_LOADING are set here, while a
     * cancelled or failed load changes no status.
     */
    private Playlist loadPlaylist(final String filename, final long maxExpandedPlaylistAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename );
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from when loading began. Example: max age 86400000 and a
                    // timestamp 90000000 ms before the start give age 90000000, over the limit, so
                    // the status becomes STALE and null is returned; a timestamp after the start
                    // makes age negative and is also stale. A max age of 0 or less skips the
                    // check.
                    long age = startTime - loader.timestamp;
                    if (maxExpandedPlaylistAgeMillisecs > 0 && (age < 0 || age > maxExpandedPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        return result;
    }

    /**
     * Reads the status last written by setStatus, so it works from any component, and returns
     * UNKNOWN when nothing is stored yet; valueOf needs the exact constant name, which setStatus
     * always writes through name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String temp = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(temp);
        }

        return result;
    }

    /**
     * Action strings, the preference file and broadcasts share this tag, so intents built
     * elsewhere must use the same prefix for onHandleIntent to match them.
     */
    public static String getActionPrefix() {
        return getTag() + ".";
    }

    /**
     * Every extra read or sent by this service is keyed with this prefix, which differs from the
     * action prefix.
     */
    private static String getExtraPrefix() {
        return "com.mivorio.dev666623.app848985.PlaylistManager.extra.";
    }

    private static String getTag() {
        return "com.mivorio.dev666623.app848985.Radio242294.PlaylistManager";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist under the given name and broadcasts PLAYLIST_SAVED; a null playlist, a
     * null or empty name, or an IOException ends in ERROR_SAVING and an error broadcast carrying
     * the name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);

                // Returning here skips the error path at the end, which every other route reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so getStatus
     * called elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(getTag(), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the specific error status
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the status from preferences rather than from a running instance, so they
     * need only a Context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent from the worker thread goes through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left to finish; only a pending or running load is marked
        // cancelled, and an active expander is cancelled, before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL intents also arrive here, after onStartCommand has already acted on them.
        final String LOAD = getActionPrefix() + "action.LOAD";
        final String EXPAND = getActionPrefix() + "action.EXPAND";
        final String SAVE = getActionPrefix() + "action.SAVE";
        final String CANCEL = getActionPrefix() + "action.CANCEL";

        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            if ( LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so getStatus reports a
                // load even for a request about to fail.
                setStatus(PlaylistStatus.LOADING);

                // Extract filename
                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");

                // Get maximum age for use of the expanded playlist
                long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);

                // Load the playlist file
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check for playlist loading cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Check for playlist loaded
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store as the current playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        // Playlist not loaded
                        else {
                            // Reached when loadPlaylist returned null without cancellation; STATUS
                            // then carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                            // loader failed without an exception.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String id = playlist.id;

                    // Extract parameters
                    int nFilesRes = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    int nTitlesRes = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    int nDescriptionsRes = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int nTypesRes = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // Only an empty name suppresses the save here; a null name still sets save,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

                    // Make the current playlist
                    Playlist newPlaylist = null;
                    // A CANCEL received before expansion starts ends the request here with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // The expander takes the id, title and details of the playlist being
                        // expanded.
                        final String title = playlist.title;
                        Resources res = getResources();
                        if (res != null) {
                            // The expander receives the old playlist's id, title and metadata, so
                            // the rebuilt playlist keeps them and only its tracks come from the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, title);
                            if (expander != null) {
                                String[] files = res.getStringArray(nFilesRes);
                                String[] titles = res.getStringArray(nTitlesRes);
                                String[] descriptions = res.getStringArray(nDescriptionsRes);
                                String[] types = res.getStringArray(nTypesRes);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.storageName = playlist.folder;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Check for playlist expanding cancelled
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                    }
                    else {
                        // Check for playlist expanded
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store as the current playlist
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Save playlist after expansion?
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        // Playlist not expanded
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, id);
                        }
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");

                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the IntentService queues it, so a
     * CANCEL reaches work already running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        final String CANCEL = getActionPrefix() + "action.CANCEL";

        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }

        // The intent is still passed on, so CANCEL is queued like any other action and ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
