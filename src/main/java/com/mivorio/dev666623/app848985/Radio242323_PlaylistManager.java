package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service which loads, expands and saves playlists in the background
 */
public class Radio242323_PlaylistManager extends IntentService {

    /**
     * Prefix for action receiver actions
     */
    final private static String ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER = "com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.";

    /**
     * Prefix for intent extras
     */
    final private static String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.";

    /**
     * Prefix for broadcast intent actions
     */
    public static String getActionPrefix() {
        // The same string also names the shared-preferences file used by setStatus and readStatus,
        // so changing it loses the stored status.
        return ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER;
    }

    /**
     * Actions for this custom intent service
     */
    final private static String ACTION_LOAD =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "action.LOAD";

    final private static String ACTION_SAVE =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "action.SAVE";

    final private static String ACTION_CANCEL =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "action.CANCEL";

    final private static String ACTION_EXPAND =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "action.EXPAND";

    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
        // file of any age. An intent without this extra falls back to one day.
        return new Intent(ACTION_LOAD, null, context, Radio242323_PlaylistManager.class)
                .putExtra(PLAYLIST_FILENAME, fileName)
                .putExtra(PLAYLIST_MAX_AGE, 0L);
    }

    /**
     * Broadcast action for this custom intent service
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finished without cancellation but gave no playlist. It carries the status
     * name set at that moment, such as NOT_FOUND or STALE, along with the file name.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent parms for this custom intent service
     */
    public final static String PLAYLIST_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public final static String PLAYLIST_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    public final static String PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * In milliseconds. A value of 0 or less accepts a file of any age.
     */
    public final static String PLAYLIST_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public final static String PLAYLIST_EXPANDER_FILES_RESID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    public final static String PLAYLIST_EXPANDER_DESCRIPTIONS_RESID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public final static String PLAYLIST_EXPANDER_TITLES_RESID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public final static String PLAYLIST_EXPANDER_TRACK_TYPES_RESID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when FILENAME is not the empty string. An absent FILENAME still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    public final static String PLAYLIST_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action for this custom intent service
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_ERROR =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "broadcast.ERROR";

    public final static String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";

    /** flag used to interrupt playlist load operation */
    private volatile boolean cancelled;

    /**
     * Kept in step with shared preferences by setStatus. The error and not-loaded broadcasts send
     * its name, so the status is set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * object used to load playlist
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * object used to expand playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /** Broadcaster */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Constructor with no args
     */
    public Radio242323_PlaylistManager() {
        // IntentService runs onHandleIntent on a single worker thread, one intent at a time in
        // arrival order, so loads, expands and saves never overlap.
        super(Radio242323_PlaylistManager.class.getSimpleName());
    }

    /**
     * Stop all threads on playlist manager destroy
     */
    @Override
    public void onDestroy() {

        // indicate cancelled if playlist loader active
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // indicate cancelled if playlist expander active
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        // stop
        super.onDestroy();
    }

    /**
     * Creates the broadcaster
     */
    @Override
    public void onCreate() {
        // perform normal creation
        super.onCreate();
        // create broadcaster
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Receives intents from action receivers
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = null;
        // Set only on the EXPAND path. LOAD and SAVE errors are broadcast without an id.
        String playlistId = null;
        Playlist playlist = null;

        // bail out early if null passed in
        if (intent != null) {

            // get action type
            String action = intent.getAction();

            // load new playlist if action matches
            if (ACTION_LOAD.equals(action)) {

                // set status
                setStatus(PlaylistStatus.LOADING);

                // get file name
                fileName = intent.getStringExtra(PLAYLIST_FILENAME);

                // get max age parm
                long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);

                // if filename provided, attempt to load playlist from action parm
                if (fileName != null && !"".equals(fileName)) {

                    // load playlist from action parm
                    playlist = loadPlaylist(fileName, maxAge);

                    // set status to cancelled if cancelled flag set or flag in store
                    // or expander is set, otherwise broadcast whether the playlist was loaded
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        // set status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // broadcast error
                        broadcastError(fileName, playlistId);
                    }
                    else if (playlist == null) {

                        // broadcast error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_STATUS, this.status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);

                        // broadcast message
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null) {

                        // set current playlist
                        setCurrentPlaylist(playlist);

                        // broadcast playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);
                        // The receiver gets only the id. The playlist itself is reached through
                        // getCurrentPlaylist, which was set just above.
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                        // broadcast message
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {

                    // set status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast error
                    broadcastError(fileName, null);
                }
            }

            // expand playlist if action matches
            else if (ACTION_EXPAND.equals(action)) {

                // set status
                setStatus(PlaylistStatus.EXPANDING);

                // can't proceed of no current playlist
                Playlist expanderSourcePlaylist = currentPlaylist;
                // Read once into a local, so a later setCurrentPlaylist call does not change the
                // source in the middle of an expand.
                if (expanderSourcePlaylist != null) {
                    playlistId = expanderSourcePlaylist.id;

                    // prepare expander to start
                    int filenamesResId = intent.getIntExtra(PLAYLIST_EXPANDER_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_EXPANDER_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_EXPANDER_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_EXPANDER_TRACK_TYPES_RESID, 0);

                    // get intent parms needed to save playlist after expanding
                    boolean saveAfterExpanding = false;
                    String saveFileName = intent.getStringExtra(PLAYLIST_FILENAME);
                    // The literal is compared first so a null saveFileName does not throw. A null
                    // name counts as non-empty here.
                    if (!"".equals(saveFileName))
                        saveAfterExpanding =
                                intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                    // bail out here if cancelled
                    if (cancelled) {

                        // set status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error
                        broadcastError((String) null, expanderSourcePlaylist.id);
                    }
                    else {
                        // expand source playlist if source playlist available
                        if (expanderSourcePlaylist != null) {

                            // obtain application context resources to read embedded data
                            Resources resources = this.getResources();
                            if (resources != null) {

                                // create the playlist expander if resources found
                                playlistExpander = new Playlist.PlaylistExpander(
                                        expanderSourcePlaylist.id,
                                        expanderSourcePlaylist.title
                                );
                                if (playlistExpander != null) {

                                    // load embedded data for playlist expander
                                    String[] filenames = resources.getStringArray(filenamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // set values in expander from source playlist
                                    playlistExpander.description = expanderSourcePlaylist.description;
                                    playlistExpander.imageUrl = expanderSourcePlaylist.imageUrl;
                                    playlistExpander.author = expanderSourcePlaylist.author;
                                    playlistExpander.link = expanderSourcePlaylist.link;
                                    playlistExpander.storageName = expanderSourcePlaylist.folder;

                                    // expand to a new playlist model
                                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // set status to cancelled if expander cancelled
                    // or set to error if playlist is still null
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                        // report only if not already reported above
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            // set status
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            // broadcast error
                            broadcastError((String) null, playlistId);
                        }
                    }
                    else if (playlist != null) {
                        // set expanded status
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify service that playlist was expanded
                        AudioService.onPlaylistExpanded(expanderSourcePlaylist);

                        // broadcast if playlist available
                        if (playlist != null) {

                            // broadcast playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set current playlist
                            setCurrentPlaylist(playlist);
                            // The current playlist is replaced before sending, so a receiver
                            // calling getCurrentPlaylist sees the expanded playlist.
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                            // broadcast message
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // save expanded playlist if requested
                        if (saveAfterExpanding)
                            savePlaylist(playlist, saveFileName);
                    }
                    else {

                        // set status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast error
                        broadcastError((String) null, playlistId);
                    }
                }
                else {
                    // set status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error
                    broadcastError((String) null, null);
                }
            }

            // save current playlist if action
            else if (ACTION_SAVE.equals(action)) {

                // set status
                setStatus(PlaylistStatus.SAVING);

                // get filename
                String saveFileName = intent.getStringExtra(PLAYLIST_FILENAME);

                // save playlist using the filename provided
                savePlaylist(currentPlaylist, saveFileName);
            }

            // cancel is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Handles the cancel action immediately, before queued intents are processed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle cancel action directly
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued. That lets the
            // cancel reach the load or expand now running on the worker thread, instead of waiting
            // behind it.
            cancelled = true;

            // set cancelled status if playlist store active
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            // set cancelled status if playlist expander active
            if (playlistExpander != null)
                playlistExpander.cancel();

            // finished task
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempt to load a playlist
     *
     * @param fileName local storage filename of playlist
     * @param maxAgeMillis maximum age in milliseconds
     * @return playlist if loaded
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

        // declare returned playlist
        Playlist playlist = null;

        // Each load replaces the previous loader, so onDestroy and cancel reach only the latest
        // one.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {

            // status of a failed load operation
            PlaylistStatus status;

            try {
                // capture time for checking if still fresh
                long nowMillis = System.currentTimeMillis();

                // attempt to load the file to the store
                playlistStore.load(this, fileName);

                // check if loading cancelled or failed prematurely
                if (playlistStore.isCancelled() || playlistStore.isFailed())
                    return playlist;

                // check if loaded playlist is too old
                long ageInMillis = nowMillis - playlistStore.timestamp;
                // Example: with maxAge 86400000 (one day) and loadedAt 25 h before nowMillis, the
                // age is 90000000, so the file is STALE. A loadedAt later than nowMillis gives a
                // negative age and is also STALE. A maxAge of 0 or less skips this check.
                if (maxAgeMillis > 0 &&
                        (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // convert the playlist store to a playlist
                playlist = playlistStore.createPlaylist(this);
                // FRESH is stored before AudioService is told, so a status read from that callback
                // already shows the load as done.
                setStatus(PlaylistStatus.FRESH);

                // notify service that playlist was loaded
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException exc) {
                // A missing file gets its own status, separate from other IO failures.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exc) {
                exc.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // set status
            setStatus(status);
        }

        // return loaded playlist or null
        return playlist;
    }

    /** save the playlist if not null or blank filename
     *
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // bail out of playlist or filename null or blank
        if (playlist == null || fileName == null || "".equals(fileName)) {

            // set status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcast error
            broadcastError(fileName, null);
        }
        else {
            // set status
            setStatus(PlaylistStatus.SAVING);

            // create a playlist store using the playlist provided and
            // write to file
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;

            try {
                playlistStore.save(this, fileName);

                // set status to saved
                setStatus(PlaylistStatus.SAVED);

                // broadcast saved message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                // broadcast error
                broadcastError(fileName, null);
            }
        }
    }

    /** sets the playlist status and persists it in shared preferences
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {

        // set instance value to status provided
        this.status = status;

        // set shared preferences value to status provided
        SharedPreferences statusPreferences =
                this.getSharedPreferences(ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusEditor = statusPreferences.edit();
            if (statusEditor != null) {
                // commit() writes before returning, so readStatus from another component sees the
                // new value as soon as setStatus returns.
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Retrieves playlist status from shared preferences
     *
     * @param contextWrapper
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // instance to be returned
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // shared preferences containing persisted playlist manager status
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(ACTION_PREFIX_RADIO242323_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        // Only a stored key is parsed; without one the result is UNKNOWN. The stored value is
        // always a PlaylistStatus name written by setStatus.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            // read status from the shared preferences
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // parse status
            status = PlaylistStatus.valueOf(statusString);
        }

        // return status
        return status;
    }

    /**
     * Checks if currently expanding
     *
     * @return true if status is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // is expanding if status matches
        boolean isExpanding = (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
        return isExpanding;
    }

    /**
     * Checks if currently loading
     *
     * @param contextWrapper
     * @return true if status is loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        // is loading if status matches
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, so callers cannot tell the two apart here.
        final boolean isLoading =
                (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
        return isLoading;
    }

    /**
     * Checks if currently saving
     *
     * @return true if status is saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        // is saving if status matches
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, whether or not that expand was asked to save.
        final boolean isSaving =
                (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
        return isSaving;
    }

    /**
     * Gets the current playlist static object
     *
     */
    static Playlist getCurrentPlaylist() {

        // return playlist held in static local variable
        return currentPlaylist;
    }
    /**
     * Sets the current playlist static object
     *
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        // store playlist in static local variable
        currentPlaylist = playlist;
    }

    /**
     * Broadcast an error with the current status
     *
     * @param fileName
     * @param playlistId
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands now, which is why every caller sets the status before
        // calling.
        broadcastIntent.putExtra(PLAYLIST_STATUS, this.status.name());

        // A null extra is left out rather than put as null, so receivers get null from
        // getStringExtra either way.
        if (fileName != null)
            broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);

        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);

        // broadcast message
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
