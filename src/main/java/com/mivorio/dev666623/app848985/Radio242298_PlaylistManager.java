/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: callers start it with
 * intents built from the ACTION_ and EXTRA_ constants, and it answers with local broadcasts named
 * by the broadcast constants. onHandleIntent takes queued intents one at a time on a worker
 * thread, while onStartCommand sees a cancel intent at once and marks the running loader or
 * expander as cancelled. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can read
 * progress from any context. Expand and save work on the static current playlist, so one must
 * first be set by a load or by setCurrentPlaylist.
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

public class Radio242298_PlaylistManager extends IntentService
{
    public static final String PACKAGE_URI = "com.mivorio.dev666623.app848985";
    public static final String ACTION_PREFIX = PACKAGE_URI + ".Radio242298.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_PREFIX = PACKAGE_URI + ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_PREFIX = PACKAGE_URI + ".Radio242298.PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PLAYLIST_MANAGER_PREF_NAME = PACKAGE_URI + ".Radio242298.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because these are assigned on the worker thread in onHandleIntent but read and
     * cancelled from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches
     * of onHandleIntent.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request that targets this service explicitly by class.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio242298_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness test in loadPlaylist, so a file of any age is
        // accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Radio242298_PlaylistManager()
    {
        super("Radio242298_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file is
     * young enough; every other path returns null, and the caller reads the reason from status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from the start of this
                // request.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    final long age = now - playlistLoader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. With the
                    // default max age of 86,400,000 ms, a file saved 90,000,000 ms earlier gives
                    // age 90,000,000, which is above the limit, so the status becomes STALE and
                    // null comes back.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A loader that was cancelled or failed without throwing reaches this point,
                // leaving status as the caller set it (LOADING).
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file is told apart from other I/O errors so receivers can see
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context that can open the same preferences
     * file; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
        if (prefs != null && prefs.contains(STATUS))
        {
            final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored text must match a PlaylistStatus constant, since Enum.valueOf throws
            // IllegalArgumentException for any other name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio242298_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends in
     * ERROR_SAVING with an ERROR broadcast, the same result as an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier request, so onDestroy and a cancel act on
            // the saving loader from here on.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for bad input and after a caught IOException; the successful path returns
        // before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to memory and then to SharedPreferences so the static query methods can
     * see it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously, so when a broadcast follows, a receiver calling
                // getStatus already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out of the intent; the status name is always
     * added so receivers can tell which failure occurred.
     */
    private void broadcastError(final String filename, final String expandedPlaylistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled; onCreate runs before onStartCommand and onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader left running or pending is cancelled when the service is destroyed, except
        // while status is SAVING, so an interrupted save keeps its loader state.
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, files older than one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms) are treated as stale; createLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This check runs after loading finishes, so a cancel that arrives in the
                    // meantime turns even a successful load into CANCELLED_LOADING and no
                    // PLAYLIST_LOADED is sent.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING or an uncancelled failure; the
                    // status extra tells receivers which.
                    final Intent broadcast2 = new Intent();
                    broadcast2.setAction(PLAYLIST_NOT_LOADED);
                    broadcast2.addCategory("android.intent.category.DEFAULT");
                    broadcast2.putExtra(EXTRA_STATUS, status.name());
                    broadcast2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast2);
                    return;
                }
                else
                {
                    // A missing or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds a new playlist from the current one plus tracks from
                // string-array resources; with no current playlist it fails at once with
                // ERROR_EXPANDING.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null)
                {
                    final String id = playlist2.id;
                    boolean saveAfterExpanding = false;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename rules out saving; a missing extra gives null, which
                    // still reads the flag, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel seen before expansion starts ends the request without reading any
                    // resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    }
                    else if (playlist2 != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (playlistExpander != null)
                            {
                                // The four resource ids come from int extras that default to 0,
                                // and the arrays are passed to addTracks in the order files,
                                // titles, descriptions, track types.
                                final String[] filesArray = res.getStringArray(filesId);
                                final String[] titlesArray = res.getStringArray(titlesId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesId);
                                // Metadata of the current playlist is copied onto the expander so
                                // the expanded playlist keeps the same image, author, description,
                                // link and folder.
                                playlistExpander.imageUrl = playlist2.imageUrl;
                                playlistExpander.author = playlist2.author;
                                playlistExpander.description = playlist2.description;
                                playlistExpander.link = playlist2.link;
                                playlistExpander.storageName = playlist2.folder;
                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // addTracks and build can be cut short by a cancel from onStartCommand; that
                    // is reported as CANCELLED_EXPANDING with the original id.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was current before expansion,
                        // then currentPlaylist is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast3 = new Intent();
                            broadcast3.setAction(PLAYLIST_EXPANDED);
                            broadcast3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast3);
                        }
                        // The save runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                        // so its status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // No current playlist exists, so the ERROR broadcast carries neither a filename
                // nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saving always uses the static current playlist; the intent only supplies the
                // target filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist2 = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist2, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
     * expand still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again; the
                // cancel intent is still handed to the superclass and queued.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where ACTION_CANCEL just returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
