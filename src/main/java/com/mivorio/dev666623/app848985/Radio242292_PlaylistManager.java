/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, while a cancel request is caught earlier in onStartCommand so it can flag the loader or
 * expander that is running. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static helpers without a
 * service reference. A successful load stores the playlist in the static sharedPlaylist. Expand
 * then builds a larger playlist from string-array resources on top of it and may save it. Results
 * go out as local broadcasts whose actions and extras use the class prefixes.
 */
package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242292_PlaylistManager extends IntentService {

    /**
     * Intent actions are this prefix plus a suffix, and getActionPrefix exposes it so callers can
     * build matching actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions and extra keys use separate prefixes, and receivers must match these exact
     * strings, for example BROADCAST_PREFIX + "PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.extra.";

    /**
     * Used only when a load intent carries no max-age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day

    /**
     * Status is persisted under this file and key so getStatus can read it from any
     * ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; it is replaced only by a successful
     * load or expand.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand on the main thread sets or cancels these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio242292_PlaylistManager() {
        super("Radio242292_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio242292_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored value must be a PlaylistStatus
     * constant name, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled; in the failed and cancelled cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled()) {
                    if (!loadTask.isFailed()) {
                        if (maxAgeMillis > 0) {
                            // Example: a max age of 86,400,000 and a timestamp 90,000,000 ms
                            // before now give STALE; a timestamp after now gives a negative age
                            // and is also treated as stale.
                            long age = now - loadTask.timestamp;
                            if ((age < 0) || (age > maxAgeMillis)) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent publishes it
                        // as sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught first because it is an IOException, and a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty input reports ERROR_SAVING without writing anything; on success a
     * PLAYLIST_SAVED broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String filename){

        if ((playlist == null) || (filename == null) || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The saver is kept in loadTask, so a cancel request marks it CANCELLED just as it
            // would a loader.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status used by broadcasts and writes it synchronously with commit, so
     * it is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first for the broadcast to carry the
     * right cause.
     */
    private void broadcastError(String playlistFilename, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (playlistFilename != null){
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        }
        if (expandedPlaylistId != null){
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while another
     * intent is still being handled on the worker; the cancel intent is then queued as well and
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent  intent, int  flags, int  startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled as the service goes away, and a pending or running expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING){
            if (loadTask != null) {
                if ((loadTask.isPending()) || (loadTask.isRunning())) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null){
            if ((expandTask.isPending()) || (expandTask.isRunning())){
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so status queries see the load
                // even if the filename is rejected.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    // load the playlist and assign it to the shared playlist if it loaded

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source wins over a loaded playlist, which is then dropped
                    // without being shared.
                    if ((cancelled) || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the only place where a load replaces sharedPlaylist.
                            Radio242292_PlaylistManager.setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader reported failure without an exception.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;

                // Expansion needs a playlist from an earlier load; without one it reports
                // ERROR_EXPANDING with no id.
                if (sharedPlaylist != null) {
                    expandedPlaylistId = sharedPlaylist.id;
                    // Resource ids default to 0, so the caller must supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    boolean andSave = false;
                    // A null filename also passes this check, because "".equals(null) is false; a
                    // later save then reports ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        andSave = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (sharedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The expander copies the shared playlist's id, title and metadata,
                            // then appends tracks from four parallel string arrays.
                            expandTask = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandTask.description = sharedPlaylist.description;
                                expandTask.imageUrl = sharedPlaylist.imageUrl;
                                expandTask.author = sharedPlaylist.author;
                                expandTask.link = sharedPlaylist.link;
                                expandTask.storageName = sharedPlaylist.folder;

                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during addTracks discards the built playlist.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, because
                        // sharedPlaylist is swapped only below.
                        AudioService.onPlaylistExpanded(sharedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so receivers learn of the new
                        // playlist before the file is written.
                        if (andSave) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)){

                // Saves whatever sharedPlaylist holds at this moment; if it holds none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

                savePlaylist(playlist, filename);

            }
            else if (ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }
}
