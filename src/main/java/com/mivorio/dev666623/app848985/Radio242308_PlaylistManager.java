/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix(). Each request records its
 * progress through setStatus in a private preferences file, and each outcome is announced by a
 * local broadcast. The static readStatus helpers read that file, so other components can poll the
 * status without a service instance. LOAD sets the static currentPlaylist, EXPAND reads it and
 * replaces it with a built copy, and SAVE writes it out, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand, which flags and stops work in
 * progress.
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

public class Radio242308_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status; setStatus writes only the STATUS
     * key to it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.Radio242308.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Holds the last status this instance set, and broadcastError copies it into its STATUS extra.
     * It is volatile because onDestroy runs on the main thread while onHandleIntent changes it on
     * the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a playlist stored by one request stays available to later EXPAND and SAVE
     * requests for as long as the process lives, even across service instances.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL request in onStartCommand; LOAD and EXPAND check it after their work.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;

    public Radio242308_PlaylistManager() {
        super("Radio242308_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, which tests only positive values, so a load built here never ends
     * STALE. Intents that lack the extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action." + "LOAD",
            null, context, Radio242308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status from preferences rather than from the field, since callers may have no
     * service instance. Returns UNKNOWN when the key was never written. The stored string goes
     * through valueOf, so it must be a PlaylistStatus name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                result = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the file through a fresh PlaylistLoader, kept in loader so a cancel can reach it. A
     * cancelled or failed load returns null and sets no status here. A FileNotFoundException maps
     * to NOT_FOUND, and any other IOException maps to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before load, and the age is this time minus the loader's
                // timestamp.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Accepts the playlist when maxAge is 0 or less, or when the age lies in
                    // 0..maxAge. For example, with maxAge 86,400,000 an age of 90,000,000 gives
                    // STALE and a null result. A timestamp later than the start time gives a
                    // negative age and is also STALE.
                    if (!(maxAge > 0L && (age < 0L || age > maxAge))) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, separate from other read errors, so
                // receivers of PLAYLIST_NOT_LOADED can tell the two apart by the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an ERROR broadcast. The status is set first because broadcastError copies
     * the current status into the intent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader as well. onDestroy skips cancelling the loader while the status is
            // SAVING, so a write in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(
                            Radio242308_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    failed = true;
                }
            }
        } else {
            failed = true;
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, and adds the filename and playlist
     * id only when they are non-null. Callers must call setStatus before it, so that the STATUS
     * extra names the error being reported.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(
                Radio242308_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
                "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            localIntent.putExtra(
                    "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(
                    "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Updates the field and stores the name under STATUS. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio242308_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so they reach only receivers
        // registered in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader or expander that is still running or pending when the service is torn
        // down, for example after stopSelf in onStartCommand. A loader is left alone while the
        // status is SAVING.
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
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action." + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra(
                        "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L * 60L * 60L * 24L);
                // A missing or empty filename skips loading and reports ERROR_LOADING through the
                // ERROR broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist the loader built
                    // before a CANCEL arrived is dropped rather than made current.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                            Radio242308_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only after a successful load
                        // that was not cancelled; EXPAND and SAVE then act on it.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                            filename);
                        localIntent.putExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra carries whatever status loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                            Radio242308_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS",
                            status.name());
                        localIntent.putExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                            filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action." + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that an earlier LOAD or setCurrentPlaylist stored.
                // With none, it reports ERROR_EXPANDING with neither a filename nor an id.
                playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                } else {
                    String playlistId = playlist.id;
                    // The four resource-id extras default to 0, which names no resource, so a
                    // caller must supply string-array ids for files, titles, descriptions and
                    // track types.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty. A null filename passes this test and then ends in
                    // ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(
                            "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL that arrived before expansion starts stops here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the arrays are read, so onStartCommand
                            // and onDestroy can cancel it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Copies the source playlist's metadata into the built copy, using
                                // its folder as the storage name.
                                currentExpander.description = playlist.description;
                                currentExpander.author = playlist.author;
                                currentExpander.link = playlist.link;
                                currentExpander.imageUrl = playlist.imageUrl;
                                currentExpander.storageName = playlist.folder;
                                expandedPlaylist = currentExpander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over any result, so no partial
                    // playlist becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                Radio242308_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy becomes current before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(
                                "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded copy directly, so PLAYLIST_SAVED or ERROR follows
                            // PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action." + "SAVE").equals(action)) {
                // Saves whatever playlist is current. With no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                    "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action." + "CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action." + "CANCEL")
                .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
