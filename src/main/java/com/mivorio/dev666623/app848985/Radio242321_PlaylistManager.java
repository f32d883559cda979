/*
 * Runs playlist load, expand and save requests as an IntentService, so queued intents are handled
 * one at a time on a worker thread. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static getStatus helpers can query progress from other components
 * without binding. A static currentPlaylist carries data between requests: a load or
 * setCurrentPlaylist must come before an expand or save, which read it. Outcomes go out as local
 * broadcasts carrying the status, file name or playlist id. Cancel requests are acted on in
 * onStartCommand, which flags the service and cancels the active loader or expander.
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

public class Radio242321_PlaylistManager extends IntentService
{
    /**
     * Preferences file holding only the persisted status under STATUS_KEY.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled after the service is recreated.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset to false, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ strings, which
     * use a shorter prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.";
    }

    public Radio242321_PlaylistManager()
    {
        super("Radio242321_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs maxAge
     * > 0.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio242321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
     * setStatus as an enum name, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY))
        {
            String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            sts = PlaylistStatus.valueOf(statusStr);
        }
        return sts;
    }

    /**
     * Each of these predicates reads the persisted status, so it reflects the last setStatus call
     * made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus sts = getStatus(contextWrapper);

        return sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus sts = getStatus(contextWrapper);

        return sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus sts = getStatus(contextWrapper);

        return sts == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the playlist being written, so it is left running;
        // a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours, while createLoadIntent passes 0 to
                // accept a file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // carrying no file name when it was null.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over any result: the service flag, a cancelled loader, or a
                // cancelled expander left from an earlier expand all end the load as
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported failure without an
                // exception.
                if (playlist == null)
                {
                    Intent broadcast = null;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    String statusStr;
                    final PlaylistStatus sts = status;
                    statusStr = sts.name();
                    broadcast.putExtra(EXTRA_STATUS, statusStr);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                }
                else if (playlist != null)
                {
                    Intent broadcast = null;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored as current before the broadcast, so a receiver can fetch it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the current playlist, so a load or setCurrentPlaylist must
                // have happened first.
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // All four array resource ids must be supplied; an absent extra reads as 0.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name forces no save. A null name still takes the boolean extra:
                // with it true, savePlaylist(newPlaylist, null) skips its save block and ends with
                // ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_FILENAME)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // A cancel that arrived before expanding began stops here with the current
                // playlist's id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Assigned to the field before the long addTracks call so a cancel or
                        // onDestroy on the main thread can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Playlist metadata is copied onto the expander so the built playlist
                            // keeps it; the playlist's folder becomes the storage name.
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.storageName = playlist.folder;
                            // The four arrays are passed as parallel lists of track data; the
                            // built result is checked for null below.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
                // even when build returned nothing.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist as it was before expanding; newPlaylist becomes
                // current just below.
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null)
                {
                    Intent broadcast = null;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                // Saving runs on the same worker thread after the EXPANDED broadcast, moving the
                // status to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(newPlaylist, fileName);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService calls this on the main thread as each intent arrives, before queueing it, so a
     * cancel takes effect at once instead of waiting behind the work it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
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
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null, leaving the status set, for stale, missing or unreadable files, and also for a
     * cancelled or failed loader.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // The time is taken before loading. With maxAge 86400000 and a file timestamp 90000000
            // ms earlier, elapsed is 90000000 > maxAge, so the file is STALE. A timestamp later
            // than now gives negative elapsed and is stale too.
            final long currTime = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled or failed loader returns null without changing the status, so it stays
            // LOADING.
            if (loader.isCancelled() || loader.isFailed())
            {
                return null;
            }
            long elapsed = currTime - loader.timestamp;
            if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist newPlaylist = loader.createPlaylist(this);
            playlist = newPlaylist;
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a fresh playlist that was actually built.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it. Success sets SAVED, broadcasts the file name
     * and returns. A null playlist, a null or empty name, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy checks for SAVING so it does not cancel this
            // loader mid-write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field serves this instance, and the preference serves getStatus callers elsewhere.
     * commit writes synchronously, so a status read right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus sts)
    {
        status = sts;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString(STATUS_KEY, sts.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; the file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String statusStr;
        final PlaylistStatus sts = status;
        statusStr = sts.name();
        intent.putExtra(EXTRA_STATUS, statusStr);
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that a following expand or save will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
