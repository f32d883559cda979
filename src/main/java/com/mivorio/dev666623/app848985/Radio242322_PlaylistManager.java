/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught on the main thread in onStartCommand before it is queued. Each
 * step records its state through setStatus, which updates a volatile field and commits the same
 * name to private shared preferences, so readStatus and the isXxx helpers can query it without a
 * service instance. Results leave as local broadcasts, and the error broadcast carries the current
 * status name. The playlist sits in a static field that expansion and saving read, so a load or
 * setCurrentPlaylist call has to come first.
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
 * An {@link IntentService} that loads, expands and saves playlists on a background non-UI thread.
 * This service is started by intents of type
 * <ul>
 * <li>{@link #ACTION_LOAD_PLAYLIST_FROM_FILE} to load a playlist from a file,</li>
 * <li>{@link #ACTION_EXPAND_PLAYLIST_FROM_JSON} to expand the current playlist from string-array resources,</li>
 * <li>{@link #ACTION_SAVE_PLAYLIST_TO_FILE} to save the current playlist to a file,</li>
 * <li>{@link #ACTION_CANCEL_PLAYLIST_OPERATION} to cancel the running operation.</li>
 * </ul>
 * When loading or saving a playlist, the name of the file must be in the extra field
 * {@link #EXTRA_FILENAME}.  When expanding a playlist, the resource ids of the files, titles,
 * descriptions and track types arrays must be in the extra fields {@link #EXTRA_FILES_RES_ID},
 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
 * The service reports its results with local broadcasts of one of the following types
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_LOADED}</li>
 * <li>{@link #ACTION_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #ACTION_PLAYLIST_EXPANDED}</li>
 * <li>{@link #ACTION_PLAYLIST_SAVED}</li>
 * <li>{@link #ACTION_ERROR}</li>
 * </ul>
 * and keeps the status of the latest operation in shared preferences.
 */
public class Radio242322_PlaylistManager extends IntentService {

    /**
     * Matched with equals in onHandleIntent and onStartCommand; any other action string is ignored
     * by both.
     */
    private static final String ACTION_LOAD_PLAYLIST_FROM_FILE =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL_PLAYLIST_OPERATION =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST_FROM_JSON =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST_TO_FILE =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
    /**
     * Read in onHandleIntent with a one-day default when absent; buildLoadIntent stores 0, which
     * loadFromFile treats as accepting a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.ERROR";

    /**
     * Sent with loaded and expanded broadcasts, and with error broadcasts when an id is known.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";

    /**
     * Same preferences file for setStatus and readStatus, so the stored STATUS outlives this
     * service instance.
     */
    private static final String PREFS_FILE_NAME =
            "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy on the main
     * thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, and stays set after the service is destroyed.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Radio242322_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio242322_PlaylistManager");
    }

    /**
     * Builds an intent that starts {@link Radio242322_PlaylistManager} to load the playlist stored in the
     * file {@code fileName}.  A playlist file of any age is accepted.
     *
     * @param context The context used for specifying the {@link Radio242322_PlaylistManager} component.
     * @param fileName The name of the file holding the playlist.
     * @return an {@link Intent} configured to start {@link Radio242322_PlaylistManager} to load the named
     * playlist file.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // Explicit component, so the intent reaches only this service.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST_FROM_FILE,
                null, context, Radio242322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero overrides the one-day default that onHandleIntent applies when the extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist contained in the file {@code fileName}.
     *
     * @param fileName File containing the playlist.
     * @param maxAge The maximum number of milliseconds that the playlist file {@code fileName} is
     *               considered valid for loading.  The loader's timestamp is compared against
     *               the system clock to determine the file's age.  If the age is negative or greater
     *               than {@code maxAge}, the file is reported as stale and not loaded.
     *               {@code maxAge} <= 0 means accept any age.
     * @return the new playlist, or null if the playlist stored in file {@code fileName}
     * could not be loaded.
     */
    private Playlist loadFromFile(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // it ended.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: timestamp 1000 ms before now with maxAge 86400000 gives age 1000,
                    // which is fresh; a timestamp in the future makes age negative and the file
                    // stale.
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; otherwise
                // a missing file would be reported as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // If the loader ends cancelled or failed without throwing, no status is set here,
                // and the LOADING value set by the caller remains.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the save and reaches the ERROR_SAVING path
        // below.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
            // it.
            if ((loader = new Playlist.PlaylistLoader(playlist)) == null)  {
                return;
            }
            try {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver calling readStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input and on IOException, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name, because every failure uses the
        // same ERROR action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled regardless of status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST_FROM_FILE.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadFromFile(fileName, maxAgeMillis);
                    // A cancel may arrive at any time during loadFromFile, so all three
                    // cancellation sources are checked after it returns.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent theIntent = new Intent();
                                theIntent.setAction(ACTION_PLAYLIST_LOADED);
                                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                theIntent.putExtra(EXTRA_FILENAME, fileName);
                                theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(theIntent);
                            }
                        } else {
                            Intent theIntent = new Intent();
                            theIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing loaded, such as STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when the loader failed without throwing.
                            theIntent.putExtra(EXTRA_STATUS, status.name());
                            theIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(theIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST_FROM_JSON.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
                // expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    // Each id defaults to 0 when its extra is absent; the four arrays are passed
                    // together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing name (null) passes this test, so saving depends on the boolean
                    // extra, and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean doSave = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that arrived before expansion starts stops the work here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the old id and title, and the fields below
                            // copy the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String[] audioFiles = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.link = unexpandedPlaylist.link;
                                expander.storageName = unexpandedPlaylist.folder;
                                playlist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, because a cancel from the main thread can land while
                    // the tracks are being added.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, not the
                        // expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent theIntent = new Intent();
                            theIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, so later expand
                            // or save requests work on the expanded version.
                            currentPlaylist = playlist;
                            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(theIntent);
                        }
                        if (doSave) {
                            // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so neither a file
                    // name nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST_TO_FILE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                //  Intentionally empty - onStartCommand does all processing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can cancel work the worker
        // thread is doing now.
        if ((intent != null) && ACTION_CANCEL_PLAYLIST_OPERATION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop once the current work is handled.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
