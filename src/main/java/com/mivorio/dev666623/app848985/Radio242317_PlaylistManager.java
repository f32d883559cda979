/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale when it is older than the requested age, and stores
 * the result in the static currentPlaylist. An expand and a save both work on that stored
 * playlist, so a load must succeed first. Each step writes a PlaylistStatus to shared preferences,
 * and the static query methods read it back from any context without a service instance. Cancel
 * requests are caught in onStartCommand so they can reach a task that is already running.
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

public class Radio242317_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev666623.app848985.PlaylistManager.";
    private static final String STATUS_PREFS =
            "com.mivorio.dev666623.app848985.Radio242317.PlaylistManager";
    private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander and loader so onStartCommand and onDestroy can cancel work
     * from another thread; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast read it to report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service run. It is set after a successful load or expand,
     * read by expand and save, and can be replaced by other code through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio242317_PlaylistManager() {
        super("Radio242317_PlaylistManager");
    }

    /**
     * Builds an ACTION_LOAD intent for this service. Its max age of 0 turns off the staleness
     * check in loadPlaylist, unlike the one-day default that onHandleIntent uses when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Initialize an intent to load the playlist.
        Intent intent = new Intent(Radio242317_PlaylistManager.ACTION_LOAD, null, context,
                Radio242317_PlaylistManager.class);

        // Supply the filename.
        intent.putExtra(Radio242317_PlaylistManager.EXTRA_FILENAME, filename);

        // Set the max age -- zero means couldn't care less. ANY version will do.
        intent.putExtra(Radio242317_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    /**
     * Returns null on every failure and records why in status: NOT_FOUND, ERROR_LOADING or STALE.
     * When the loader reports failure or cancellation without throwing, it returns null and leaves
     * status at whatever the caller set, which is LOADING in the load action.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Prepare to load the playlist data.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            // Creation failed -- should never happen
            return null;
        } else {
            // Load the source and build the playlist.
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();

                loader.load(Radio242317_PlaylistManager.this, filename);

                // Abort if the loader was failed or cancelled
                if (loader.isFailed() || loader.isCancelled()) {
                    return null;
                }

                // If still valid, build the playlist
                long version = nowMillis - loader.timestamp;
                // The age check runs only when maxAge is positive. Example: with maxAge 86400000
                // and a timestamp two days old, version is 172800000, which is larger, so the
                // result is STALE and null. A timestamp in the future gives a negative version,
                // which is also STALE.
                if (maxAge > 0 && (version < 0 || version > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(Radio242317_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist through
                    // setCurrentPlaylist and the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnf_) {
                // Caught before IOException, which it extends, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
            return playlist;
        }
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check progress;
     * it returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default when nothing is stored
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the prefs
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY_STATUS)) {
                String statusStr = prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status, so it reflects
     * only the last step that called setStatus in any service run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast. Only a
     * completed save returns early, with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null &&
                filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy acts on this saving loader and
            // not on an earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(Radio242317_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves that extra out.
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field first so broadcasts on this thread see the new value. It then
     * persists the name with commit, which writes synchronously, so the static query methods can
     * read it right away.
     */
    private void setStatus(PlaylistStatus status) {
        // Set it locally.
        this.status = status;

        // Persist in prefs.
        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY_STATUS, this.status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which operation
     * failed and how; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it; local
        // broadcasts stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left untouched while status is SAVING; a running or pending expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // DO NOT cancel if saving!
        if (status != PlaylistStatus.SAVING) {
            // Stop loading if still running
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop  expanding if still running
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch first records an in-progress status and then
     * broadcasts its outcome; CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // If it was cancelled,
                    if (cancelled ||
                    // or the operation failed,
                            ((loader != null) && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // notify
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If the resource wasn't found, get out.
                    if (playlist==null) {
                        // Notify
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    } else {
                        // Notify
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The playlist as it was before expanding.
                    final Playlist sourcePlaylist = playlist;
                    final String playlistId = playlist.id;

                    // Each id must name a string-array resource. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false, but a null one does not. With a null
                    // filename and the flag set, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    // Checked before any work, so a cancel that arrived while this intent waited
                    // in the queue skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Carries the source playlist's id, title and metadata into a new
                            // playlist built with the tracks from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileResources = resources.getStringArray(filesResId);
                                String[] titleResources = resources.getStringArray(titlesResId);
                                String[] descriptionResources = resources.getStringArray(descriptionsResId);
                                String[] trackTypeResources = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.storageName = playlist.folder;
                                playlist = expander.addTracks(
                                        fileResources,
                                        titleResources,
                                        descriptionResources,
                                        trackTypeResources).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The expander may be cancelled from onStartCommand while build runs, and that
                    // outcome takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        // notify
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist below becomes the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Notify
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers may see EXPANDED
                            // followed by SAVED or by an error.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; this earlier write lets isSavingOrExpanding see
                // the save before the null checks run.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * IntentService queues intents and handles them one at a time, so a cancel would otherwise
     * wait behind the task it should stop. The flag and state changes here reach the worker thread
     * through the volatile fields. The intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they are queued
        // for onHandleIntent().
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Also signal background thread if actively running
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
